package rank;

/**
 * One entry of the dubbing top list (TopListLoader). rank is the zero-based position in server
 * order; score is the raw score the list shows times 20.
 */
public class DubRank {
    public String id;
    public String userId;
    public String mobile;
    public String nickName;
    public String recordUrl;
    public String createTime;
    public double score;
    public int rank;
}

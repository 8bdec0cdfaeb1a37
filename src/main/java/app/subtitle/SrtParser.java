/*
 * Reads an SRT subtitle file as UTF-8 into a list of Subtitle objects, one per block of non-blank
 * lines. The second line of each block gives the begin and end times, converted to milliseconds,
 * and the third and fourth lines give the text. Each parsed entry is also logged through Log.info.
 */
package app.subtitle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.log.Log;

public class SrtParser {

    /**
     * Returns null if the file cannot be opened, because the list is created only after that; a
     * read error later returns the entries parsed so far.
     */
    public static List<Subtitle> parseFile(String filePath){

        Subtitle oneSubtitle = null;
        List<Subtitle> subtitleList = null;
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
            String temp = "";
            //存放当前字幕块的各行，以@分隔
            StringBuffer rowNumString = new StringBuffer();
            subtitleList = new ArrayList<Subtitle>();
            // A block ends at a blank line or at the end of the file.
            while((temp=bufferedReader.readLine())!=null || rowNumString.length() > 0){
                if(temp != null && !temp.equals("")){
                    rowNumString.append(temp);
                    rowNumString.append("@");
                }else{

                    String[] rowNums = rowNumString.toString().split("@");
                    // Blocks with fewer than three lines (number, times, text) are dropped; the
                    // first line, the index, is never read, and lines after the fourth are
                    // ignored.
                    if(rowNums.length<3){
                        rowNumString.delete(0, rowNumString.length());
                        continue;
                    }
                    oneSubtitle = new Subtitle();
                    String beginTime = "00:00:00,000",endTime = "00:00:00,000";
                    int startTime = 0,endTimeu = 0;
                    // Without " --> " both times stay 0; a time lacking ',' or ':' also stays 0.
                    if(rowNums[1].contains(" --> ")){
                        beginTime = rowNums[1].split(" --> ")[0];
                        if(beginTime.contains(",")){
                            String beginTimes[] = beginTime.split(",");
                            if (beginTimes[0].contains(":")) {
                                String times[] = beginTimes[0].split(":");

                                // Example: 00:01:02,500 gives (0*3600 + 1*60 + 2)*1000 + 500 =
                                // 62500 ms. A non-numeric field throws NumberFormatException,
                                // which the IOException catch does not handle, so it propagates
                                // out of the method.
                                startTime = (Integer.parseInt(times[0])*60*60+Integer
                                        .parseInt(times[1])*60+Integer
                                        .parseInt(times[2]))*1000+Integer.parseInt(beginTimes[1]);                             }
                        }
                        endTime = rowNums[1].split(" --> ")[1];
                        if(endTime.contains(",")){
                            String endTimes[] = endTime.split(",");
                            if (endTimes[0].contains(":")) {
                                String times[] = endTimes[0].split(":");
                                endTimeu = (Integer.parseInt(times[0])*60*60+Integer
                                        .parseInt(times[1])*60+Integer
                                        .parseInt(times[2]))*1000+Integer.parseInt(endTimes[1]);
                            }
                        }
                    }
                    //开始时间
                    oneSubtitle.beginTime = startTime;
                    oneSubtitle.endTime = endTimeu;
                    if(rowNums.length>2){
                        oneSubtitle.firstLine = rowNums[2];
                    }
                    if(rowNums.length>3){
                        oneSubtitle.secondLine  = rowNums[3];
                    }
                    // Duration is end minus begin in milliseconds; it is negative when the end
                    // time is earlier than the begin time.
                    oneSubtitle.duration = oneSubtitle.endTime-oneSubtitle.beginTime;
                    Log.info("SRT","beginTime = "+oneSubtitle.beginTime+",endTime = "+oneSubtitle.endTime+",duration = "+oneSubtitle.duration);
                    subtitleList.add(oneSubtitle);
                    rowNumString.delete(0, rowNumString.length());
                }
            }
            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return subtitleList;
    }
}

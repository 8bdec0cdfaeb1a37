/*
 * Holds one composition's values as plain strings, filled through setters and read through
 * getters. The second set of accessors reaches the same fields under other names, so setId and
 * setSelnonexId write one field, setType and setTypeId another, and setGrade and setGradeId a
 * third; a value set under either name is returned under both.
 */
package app.model2;

/**
 * One composition of the SelnoNex base list (SelnoNexListRequest.parseList).
 */
public class SelnoNexItem {

	private String gradeId;
	private String time;
	private String name;
	private String typeId;
	private String writer;
	private String wordId;
	private String selnonexId;
	private String level;

	public String getGradeId() {
		return gradeId;
	}

	public String getName() {
		return name;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getWriter() {
		return writer;
	}

	public String getWordId() {
		return wordId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public void setWordId(String wordId) {
		this.wordId = wordId;
	}

	public void setSelnonexId(String selnonexId) {
		this.selnonexId = selnonexId;
	}

	// The screens name the same fields id, type, grade, title and wordLevel.
	public String getId() {
		return selnonexId;
	}

	public void setId(String id) {
		this.selnonexId = id;
	}

	public String getType() {
		return typeId;
	}

	public void setType(String type) {
		this.typeId = type;
	}

	public String getGrade() {
		return gradeId;
	}

	public void setGrade(String grade) {
		this.gradeId = grade;
	}

	public String getTitle() {
		return name;
	}

	public String getWordLevel() {
		return wordId;
	}

	/**
	 * getLevel reads its own field, not wordId, so getWordLevel and getLevel can return different
	 * values, and only setLevel writes this one.
	 */
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}

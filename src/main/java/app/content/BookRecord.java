/*
 * Holds five public string fields, with no behavior or checks.
 */
package app.content;

public class BookRecord {

	public String firstValue;
	public String secondValue;
	public String thirdValue;
	public String fourthValue;
	public String fifthValue;

}

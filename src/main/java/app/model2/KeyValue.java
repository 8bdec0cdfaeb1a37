/*
 * Mutable pair of two strings with getters and setters; the constructor takes the key first and
 * the value second.
 */
package app.model2;

/**
 * @ClassName: KeyValue
 */
public class KeyValue {

	private String value;
	private String key;

	public KeyValue(String key, String value) {
		this.value = value;
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

}

package unnamed;

/**
 * Stores key, value and comment (as label) exactly as passed. All fields are public and mutable.
 */
final class KeyValue {
	public String key, value;
	public String label;
	
	public KeyValue(String key, String value, String comment)
	{
		this.key = key;
		this.value = value;
		this.label = comment;
	}
}

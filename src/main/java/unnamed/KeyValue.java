package unnamed;

/**
 * Stores key and value exactly as passed. Both fields are public and mutable.
 */
final class KeyValue {
	public String key, value;
	
	public KeyValue(String key, String value, String comment)
	{
		this.key = key;
		this.value = value;
	}
}

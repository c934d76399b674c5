package unnamed;

/**
 * Stores the file name, language code and label exactly as passed. All fields are public and mutable.
 */
final class KeyValue {
	public String fileName, languageCode;
	public String label;
	
	public KeyValue(String fileName, String languageCode, String label)
	{
		this.fileName = fileName;
		this.languageCode = languageCode;
		this.label = label;
	}
}

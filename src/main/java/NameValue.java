/**
 * Holds one URL string taken from the constructor's first argument.
 */
final class NameValue
{

	public NameValue(String url, String md5)
	{
		this.url = url;
	}

	String url;
}

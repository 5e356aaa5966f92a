final class NameValue
{

	public NameValue(String text, String url)
	{
		name = text;
	}

	String name;
}

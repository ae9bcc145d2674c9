package utiles;

public class StrUtils {

	/**
	 * The text repeated count times, e.g. dupeString("=", 3) gives "===".
	 */
	public static String dupeString(String text, int count)
	{
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<count; i++)
			sb.append(text);
		return sb.toString();
	}
}

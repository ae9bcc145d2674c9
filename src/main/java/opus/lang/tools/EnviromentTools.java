package opus.lang.tools;

public class EnviromentTools {

	/**
	 * True when one of the program's arguments is "debug".
	 */
	public static boolean isDebug(String[] args)
	{
		for (String arg:args)
			if ("debug".equals(arg))
				return true;
		return false;
	}
}

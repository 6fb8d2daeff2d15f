import com.solrafen.aura.Constants;

/**
 * Name and version of the program.
 */
public class Version {
  /**
   * Long name, short name and version, as logged at start and stop.
   */
  public static final String VERSION = Constants.APPNAME_LONG + " (" + Constants.APPNAME + ") 1.0.0";
}

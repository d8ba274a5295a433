package tellavan.milklab.com.tellavan_pt;

/**
 * RegisterActivity, Promotion and Wiki each hold one; none of them calls anything on it, since
 * they read the server's JSON with org.json themselves.
 */
public class JSONParser {
}

// Stand-in for the Clash library's service intent actions.
package intents;

public class ServiceActions {
    public static final String MAIN = "com.github.kr328.clash.intent.action.MAIN";
}

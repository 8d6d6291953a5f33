/*
 * Empty marker event that SessionManager posts on the EventBus after refreshing user info.
 */
package account;

@Deprecated
public class ResetEvent {
}

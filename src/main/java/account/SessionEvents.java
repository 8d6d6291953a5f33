package account;

/**
 * 会话相关的 EventBus 事件。
 */
public class SessionEvents {
    /**
     * 登录成功事件，触发时机为远端账号信息拉取完成并写入本地后。
     */
    public static class LoginEvent {
    }

    /**
     * 注销事件，表示本地用户信息已被清理。
     */
    public static class LogoutEvent {
    }

}

/*
 * Immutable pair of a user and its auth header that SessionManager posts whenever it loads,
 * updates or clears the user.
 */
package account;

import androidx.annotation.Nullable;

import com.melnovio.common.user.entity.UserInfo;

public class UserSnapshot {
    @Nullable
    public final UserInfo userInfo;
    @Nullable
    public final String accessToken;

    public UserSnapshot(@Nullable UserInfo userInfo, @Nullable String token) {
        this.userInfo = userInfo;
        this.accessToken = token;
    }
}

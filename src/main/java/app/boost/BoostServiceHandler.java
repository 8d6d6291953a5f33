/*
 * Extends BoostService with routing and configuration: a handler reports the BoostService type it
 * targets, whether it can handle a type, retry counts and a name.
 */
package app.boost;

import androidx.annotation.Nullable;

import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.BoostInfoGroup;

public interface BoostServiceHandler extends BoostService {

    @Override
    boolean isEnabled();

    boolean canHandle(Class<? extends BoostService> type);

    Class<? extends BoostService> getTargetType();

    void configure(String profileId, BoostInfoGroup config);

    /**
     * Inherited apply2 is flagged deprecated here, beside configure, which also takes a profile
     * id.
     */
    @Override
    @Deprecated
    void apply2(BoostInfoGroup info);

    int getRetryCount();

    int getMaxRetries();

    String name();

    @Nullable
    BoostInfo getBoostInfo();
}

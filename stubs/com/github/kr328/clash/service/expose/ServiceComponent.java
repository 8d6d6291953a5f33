// Stand-in for the Clash service's hook for app parts that live as long as the running service
// (attached when it is created, detached when it is destroyed).
package com.github.kr328.clash.service.expose;

import android.content.Context;

public interface ServiceComponent {
    void onAttach(Context context);

    void onDetach(Context context);

    interface Factory {
        ServiceComponent create(Context context);
    }
}

// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: the content of a message.
package com.yuntongxun.ecsdk;

import java.io.Serializable;

public abstract class ECMessageBody implements Serializable {
}

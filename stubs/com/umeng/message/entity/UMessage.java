// Stand-in for the Umeng push SDK's UMessage.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public Map<String, String> extra;
}

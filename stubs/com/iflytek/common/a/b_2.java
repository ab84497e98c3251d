// Stand-in for an obfuscated internal callback type of the iFlytek MSC speech SDK, the one that
// the SDK fragment com/iflytek/common/a/g.java (in src/main/java) implements.
package com.iflytek.common.a;

interface b_2 {
    void a(String s, int i);
}

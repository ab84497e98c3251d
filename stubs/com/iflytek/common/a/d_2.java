// Stand-in for an obfuscated internal class of the iFlytek MSC speech SDK, the owner that the SDK
// fragment com/iflytek/common/a/g.java (in src/main/java) forwards its callback to. The internals
// are not rebuilt: the forwarded call does nothing.
package com.iflytek.common.a;

class d_2 {
    static void access$600(d_2 owner, String s, int i) {
    }
}

/*
 * Implements b_2 by handing each a(s, i) call, with its stored owner, to a static method of d_2.
 */
package com.iflytek.common.a;

final class g
  implements b_2
{
  final d_2 a;

  g(d_2 owner)
  {
    this.a = owner;
  }

  public final void a(String s, int i)
  {
    d_2.access$600(this.a, s, i);
  }
}

/*
 * Coordinates two tasks passed to j and records which result types have arrived. g() hands the
 * first task and d() to j. If that task runs before a type-0 result is in b, k() starts a second
 * stage: it hands a second task and e() to j when c() is true, or calls f() at once. a(int) and
 * a(int, Object) cancel the matching task, report through a(boolean, int), and set b and q.
 */
package com.anythink.core.e.a;

import com.anythink.core.common.l.p_2;
import com.anythink.core.common.l.s_2;
import com.anythink.core.common.s.c;
import com.anythink.core.common.u.b.d;
import com.anythink.core.common.u.b.e_2;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 extends p_2 {
   private static final String a = "a";
   public static final int h = 0;
   public static final int i = 1;
   private List<Integer> b = new ArrayList<>(4);
   boolean n;
   d k;
   d l;
   com.anythink.core.common.s.a_2 j;
   int q = 0;
   boolean m;
   boolean o;
   boolean p;

   public a_2(boolean enabled, s_2 settings) {
      super(settings);
      this.n = enabled;
      this.j = c.a();
   }

   /**
    * m makes the second stage start at most once, whether it is reached from the first task or
    * from a(int).
    */
   private void k() {
      if (!this.m) {
         this.m = true;
         if (this.c()) {
            this.l = new d(e_2.ds, new Runnable() {
               @Override
               public final void run() {
                  a_2 session = a_2.this;
                  session.p = true;
                  if (!session.h()) {
                     a_2.this.f();
                  }
               }
            });
            this.j.a(this.l, this.e());
            this.a(1, this);
         } else {
            this.f();
         }
      }
   }

   // Cancels the pending timer of the given type unless it has already fired.
   private void a(int type, boolean added) {
      if (type == 0) {
         d primary = this.k;
         if (primary != null) {
            if (!this.o) {
               this.j.a(primary);
               this.k = null;
            }
            // Returns even when o is set, which leaves k in place. Type 0 with k null falls
            // through to the type-1 check, which cannot match.
            return;
         }
      }

      if (type == 1) {
         d secondary = this.l;
         if (secondary != null && !this.p) {
            // When called from a(int), added is false, and cancelling waits until a type-0 call
            // has set q to 1 or 2.
            if (!added) {
               if (this.q == 0) {
                  return;
               }
            }

            this.j.a(secondary);
            this.l = null;
         }
      }

   }

   public static void a(a_2 session) {
      session.k();
   }

   @Override
   public final void a(int type) {
      if (type == 0) {
         this.q = 2;
      }

      this.a(type, false);
      this.a(false, type);
      this.k();
   }

   @Override
   public final void a(int type, Object data) {
      if (type == 0) {
         this.q = 1;
      }

      this.a(type, true);
      // b keeps duplicates. a(1, x) then a(0, y) gives [1, 0] and calls b(0, y), while a(0, y)
      // alone gives size 1 and nothing more.
      this.b.add(type);
      this.a(true, type);
      if (type == 0 && this.b.size() == 2) {
         this.b(type, data);
      }
   }

   public abstract long d();

   public abstract long e();

   public final boolean h() {
      return this.b.contains(0);
   }

   public final boolean i() {
      return this.o;
   }

   public final boolean j() {
      return this.p;
   }

   public abstract boolean c();

   public abstract void b(int type, Object data);

   public abstract void f();

   public abstract void a(boolean added, int type);

   public abstract void a(int type, p_2 event);

   public final void g() {
      this.k = new d(e_2.dr, new Runnable() {
         @Override
         public final void run() {
            a_2 session = a_2.this;
            session.o = true;
            if (!session.h()) {
               a_2.a(a_2.this);
            }
         }
      });
      this.j.a(this.k, this.d());
      this.a(0, this);
   }
}

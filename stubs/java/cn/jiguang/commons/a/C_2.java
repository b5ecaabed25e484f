package cn.jiguang.commons.a;

/**
 * Stand-in for a shrunk helper of the push library that TenantApplication calls before it makes a
 * notification channel; it has no result.
 */
public final class C_2 {

    private C_2() {
    }

    public static void n() {
    }
}

package cn.jpush.android.ab;

/**
 * Stand-in for a shrunk string helper of the push library: joins three parts.
 */
public final class e_2 {

    private e_2() {
    }

    public static String i(String a, String b, String c) {
        return a + b + c;
    }
}

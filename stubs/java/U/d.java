package U;

/**
 * Stand-in for the shrunk fragment manager class of the app's fragment library (no members are
 * used).
 */
public class d {
}

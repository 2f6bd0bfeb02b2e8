package unnamed;

public class Counters {
        /**
         * Shared mutable counter starting at zero.
         */
        public static int value = 0;
}

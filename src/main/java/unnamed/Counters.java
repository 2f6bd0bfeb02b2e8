package unnamed;

public class Counters {
        /**
         * How many px SceneManager.drawDialog raises its box above the vertical center.
         */
        public static int dialogOffset = 0;
}

/*
 * Stand-in for the GraphView library, written for this project: the spacing and direction of the
 * tree layout.
 */
package de.blox.graphview.tree;

public class BuchheimWalkerConfiguration {

    public static final int ORIENTATION_TOP_BOTTOM = 1;
    public static final int ORIENTATION_BOTTOM_TOP = 2;
    public static final int ORIENTATION_LEFT_RIGHT = 3;
    public static final int ORIENTATION_RIGHT_LEFT = 4;

    final int siblingSeparation;
    final int levelSeparation;
    final int subtreeSeparation;
    final int orientation;

    private BuchheimWalkerConfiguration(Builder b) {
        siblingSeparation = b.siblingSeparation;
        levelSeparation = b.levelSeparation;
        subtreeSeparation = b.subtreeSeparation;
        orientation = b.orientation;
    }

    public static class Builder {
        private int siblingSeparation = 100;
        private int levelSeparation = 100;
        private int subtreeSeparation = 100;
        private int orientation = ORIENTATION_TOP_BOTTOM;

        public Builder setSiblingSeparation(int value) {
            siblingSeparation = value;
            return this;
        }

        public Builder setLevelSeparation(int value) {
            levelSeparation = value;
            return this;
        }

        public Builder setSubtreeSeparation(int value) {
            subtreeSeparation = value;
            return this;
        }

        public Builder setOrientation(int value) {
            orientation = value;
            return this;
        }

        public BuchheimWalkerConfiguration build() {
            return new BuchheimWalkerConfiguration(this);
        }
    }
}

/**
 * A run of text of one colour in a ColorTextPanel.
 */
final class TextSegment {

    /**
     * panel is not stored; text starts null and color 0.
     */
    TextSegment(ColorTextPanel panel) {
    }

    public String text;
    public int color;
}

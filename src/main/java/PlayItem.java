final class PlayItem {

    PlayItem(ColorTextPanel colortextpanel) {
        super();
    }

    public String text;
    public int index;
}

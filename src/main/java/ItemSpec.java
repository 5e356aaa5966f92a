/**
 * One row of the settings list. kind 0 is a menu row (text only), 1 an on/off flag (enabled),
 * 2 a choice list opened as a popup (values, index), 3 the font dialog: check rows (labels,
 * checked) followed by radio rows (values, index).
 */
final class ItemSpec {
	/** Shared instance that SettingsScreen keeps as its row factory. */
	static ItemSpec instance;
	int kind;
	String text;
	boolean enabled;
	String[] values;
	int index;
	String[] labels;
	boolean[] checked;

	/**
	 * Leaves kind 0 (a menu row) and text null.
	 */
	ItemSpec() {
	}

	ItemSpec(String text, int kind) {
		this.text = text;
		this.kind = kind;
	}

	/**
	 * Flag rows are kind 1.
	 */
	static ItemSpec createFlag(String text, boolean enabled) {
		ItemSpec item = new ItemSpec(text, 1);
		item.enabled = enabled;
		return item;
	}

	/**
	 * List rows are kind 2; index is stored without a check against values.
	 */
	static ItemSpec createList(String text, String[] values, int index) {
		ItemSpec item = new ItemSpec(text, 2);
		item.values = values;
		item.index = index;
		return item;
	}
}

/*
 * Turns a parsed stream of text strings and Tag objects from a WML deck into positioned
 * UiComponents collected in items. layoutElements is the entry point: it walks one Enumeration and
 * hands each known tag to a helper, and helpers such as parseLink, parseSelect and parseOnEvent
 * keep pulling from that same Enumeration until they meet their matching closing tag (state 2).
 * Placement uses a flowing cursor held in lineWidth, yOffset and lineHeight, while lineItems holds
 * the components of the current line so alignLine can center them. Every line break follows the
 * same order: newLine, then alignLine when align is 2, then clearing lineItems. Card, timer and
 * onevent tags produce no items and are instead stored on the BrowserView context.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * An instance keeps its cursor and alignment between calls. layoutElements clears items but no
 * other field, so a second layout continues from where the first stopped.
 */
public final class WmlLayout {
    /**
     * The x position in pixels where the next item on the current line starts. newLine sets it to
     * 0, and each placed item adds its own width.
     */
    private int lineWidth = 0;
    /**
     * The top of the current line. newLine adds lineHeight + 1 to it, and a finished table adds
     * its full height.
     */
    public int yOffset = 0;
    /**
     * The height of the tallest item on the current line, never below the starting 18. For
     * example, a line holding a 24-pixel image moves the next line down by 25.
     */
    private int lineHeight = 18;
    /**
     * Every placed component in placement order. The index returned by addItem identifies the
     * first segment of a wrapped link.
     */
    public Vector items = new Vector();
    /**
     * The layout width in pixels. It starts at 0, so it must be assigned before layoutElements.
     * Text wraps at maxWidth - 10, while centering uses the full maxWidth.
     */
    public int maxWidth;
    /**
     * Set by parseParagraph to 0 (LEFT), 1 (RIGHT) or 2 (CENTER). Only the value 2 changes
     * positions in this class, by triggering alignLine at line breaks.
     */
    private int align;
    /**
     * Components on the current line that alignLine shifts. It is cleared after each line break,
     * and it never holds table cells.
     */
    private Vector lineItems = new Vector();
    /**
     * Passed to link, image, anchor, submit and event components, and it receives the card info,
     * the timer and the onevent task.
     */
    private BrowserView context;

    /**
     * maxWidth is not set here; the caller must assign it before laying out.
     */
    public WmlLayout(BrowserView app) {
        this.context = app;
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
     */
    public final UiComponent getItem(int index) {
        return (UiComponent) this.items.elementAt(index);
    }

    /**
     * Returns the new component's index, which is size - 1 after the append. layoutText keeps this
     * index to link wrapped segments back to their first segment.
     */
    public final int addItem(UiComponent uiComponent) {
        this.items.addElement(uiComponent);
        return this.items.size() - 1;
    }

    /**
     * Moves the cursor to the start of the next line, one pixel below the tallest item. With the
     * default height of 18, yOffset grows by 19. lineItems is left alone, so callers align and
     * clear it after this call.
     */
    private void newLine(int x, int y) {
        this.lineWidth = 0;
        this.yOffset += this.lineHeight + 1;
        this.lineHeight = 18;
    }

    // Lays out the contents of an <a> element; with linkItems set, the items are collected there instead of placed.
    private void parseLink(Enumeration elements, Object currentObject, Vector linkItems) {
        // href is read once from the opening tag and may be null; every item made from this link
        // shares it.
        String url = ((Tag) currentObject).getAttribute("href");
        // The loop ends only at a closing a. If the elements run out first, the Vector
        // enumeration's nextElement throws NoSuchElementException.
        while (true) {
            currentObject = elements.nextElement();
            if (currentObject instanceof Tag) {
                Tag tag = (Tag) currentObject;
                if (tag.name.equals("a")) {
                    // Only the closing a returns. An opening a nested inside matches none of the
                    // cases below, so it is skipped.
                    if (tag.state == 2) {
                        return;
                    }
                }
                // A line break inside a link uses the same newLine, align and clear order as
                // everywhere else.
                if (tag.name.equals("br")) {
                    newLine(0, 0);
                    if (this.align == 2) {
                        alignLine();
                    }
                    this.lineItems.removeAllElements();
                } else if (tag.name.equals("img")) {
                    String altAttr = tag.getAttribute("alt");
                    String srcAttr = tag.getAttribute("src");
                    String widthAttr = tag.getAttribute("width");
                    String heightAttr = tag.getAttribute("height");
                    // Link images get state 1, as link text does, while plain images in
                    // layoutElements get state 0.
                    ImageLink imageItem = new ImageLink(this.context);
                    imageItem.state = 1;
                    // The image starts at the cursor with zero size. load and setCaption may size
                    // it, and numeric width and height attributes then override that size.
                    imageItem.setBounds(this.lineWidth, this.yOffset, 0, 0);
                    if (url != null) {
                        // Entities are decoded first, then single quotes are removed; the src
                        // attribute below is treated the same way.
                        imageItem.link = EntityDecoder.replace(Tag.decodeEntities(url), "\'", "");
                    }
                    if (altAttr != null) {
                        imageItem.setCaption(altAttr);
                    }
                    if (srcAttr != null) {
                        imageItem.load(EntityDecoder.replace(Tag.decodeEntities(srcAttr), "\'", ""));
                    }
                    if (widthAttr != null) {
                        imageItem.width = parseSize(widthAttr, imageItem.width);
                    }
                    if (heightAttr != null) {
                        imageItem.height = parseSize(heightAttr, imageItem.height);
                    }
                    // In collecting mode, used by table cells, the image is neither placed nor
                    // counted in the cursor; the table code positions it later.
                    if (linkItems != null) {
                        linkItems.addElement(imageItem);
                    } else {
                        addItem(imageItem);
                        // getItem(size - 1) is the image just added, so lineItems and items hold
                        // the same object.
                        this.lineItems.addElement(getItem(this.items.size() - 1));
                        this.lineWidth += getItem(this.items.size() - 1).width;
                        if (getItem(this.items.size() - 1).height > this.lineHeight) {
                            this.lineHeight = getItem(this.items.size() - 1).height;
                        }
                    }
                }
            } else if (linkItems != null) {
                LinkItem linkItem = new LinkItem(this.context);
                linkItem.state = 1;
                if (url != null) {
                    linkItem.url = EntityDecoder.replace(Tag.decodeEntities(url), "\'", "");
                }
                linkItem.setLabel(currentObject.toString());
                linkItems.addElement(linkItem);
            } else {
                // An a without href lays out as plain text.
                layoutText(currentObject, url == null ? null : EntityDecoder.replace(Tag.decodeEntities(url), "\'", ""));
            }
        }
    }

    // Places a piece of text, wrapping it over several lines when it does not fit the current one.
    private void layoutText(Object textObject, String urlPart) {
        // Stays -1 unless a first segment is placed on the current line. Otherwise it holds that
        // segment's index in items, which the later wrapped segments use.
        int linkIndex = -1;
        // Free space on the current line, with a 10-pixel right margin. For example, maxWidth 240
        // and lineWidth 100 leave 130.
        int remainingWidth = (this.maxWidth - 10) - this.lineWidth;
        // Text that fits becomes a single item on the current line, and no line break follows it.
        if (BrowserView.stringWidth(textObject.toString()) <= remainingWidth) {
            LinkItem textItem = new LinkItem(this.context);
            if (urlPart != null) {
                textItem.state = 1;
                textItem.url = urlPart;
            }
            textItem.left = this.lineWidth;
            textItem.top = this.yOffset;
            // Text items are one font line plus 2 pixels tall; their width is read back after
            // setLabel.
            textItem.height = BrowserView.fontHeight + 2;
            textItem.setLabel(textObject.toString());
            addItem(textItem);
            this.lineItems.addElement(textItem);
            this.lineWidth += textItem.width;
            if (textItem.height > this.lineHeight) {
                this.lineHeight = textItem.height;
            }
            return;
        }
        // When fitPrefix returns null or an empty string, nothing is placed on the current line
        // and the whole text goes to wrapping.
        String prefixToFit = EntityDecoder.fitPrefix(textObject.toString(), remainingWidth);
        if (prefixToFit != null && prefixToFit.length() > 0) {
            LinkItem firstLineItem = new LinkItem(this.context);
            if (urlPart != null) {
                firstLineItem.state = 1;
                firstLineItem.url = urlPart;
            }
            firstLineItem.left = this.lineWidth;
            firstLineItem.top = this.yOffset;
            firstLineItem.height = BrowserView.fontHeight + 2;
            firstLineItem.setLabel(prefixToFit);
            linkIndex = addItem(firstLineItem);
            this.lineItems.addElement(firstLineItem);
            this.lineWidth += firstLineItem.width;
            if (firstLineItem.height > this.lineHeight) {
                this.lineHeight = firstLineItem.height;
            }
            // The fitted prefix fills the current line, so the line is closed right after it.
            newLine(0, 0);
            if (this.align == 2) {
                alignLine();
            }
            this.lineItems.removeAllElements();
        }
        // The remainder is the text after the first occurrence of the prefix. For "hello world"
        // with the prefix "hello ", it is "world"; with an empty prefix, indexOf gives 0 and the
        // whole text remains.
        String remainingSegment = textObject.toString().substring(textObject.toString().indexOf(prefixToFit) + prefixToFit.length());
        // Wrapped lines use the full width minus the margin because each one starts at x = 0.
        Vector wrappedLines = EntityDecoder.wrapLines(remainingSegment, this.maxWidth - 10);
        for (int lineIndex = 0; lineIndex < wrappedLines.size(); lineIndex++) {
            // A break comes before every wrapped line unless the cursor is already at the start of
            // a line. After a fitted prefix, lineWidth is 0, so the first wrapped line needs no
            // extra break.
            if (this.lineWidth > 0) {
                newLine(0, 0);
                if (this.align == 2) {
                    alignLine();
                }
                this.lineItems.removeAllElements();
            }
            LinkItem wrappedItem = new LinkItem(this.context);
            if (urlPart != null) {
                wrappedItem.state = 1;
                wrappedItem.url = urlPart;
                // link segments point back to the first segment of the same link
                if (linkIndex >= 0) {
                    ((LinkItem) getItem(linkIndex)).wrapped = true;
                    ((LinkItem) getItem(linkIndex)).linkIndex = linkIndex;
                }
                // Every segment after the first stores the first segment's index. If a prefix was
                // placed at index 7, all later segments get linkIndex 7. Without a prefix,
                // linkIndex stays -1 and no first segment is marked.
                wrappedItem.wrapped = true;
                wrappedItem.linkIndex = linkIndex;
            }
            wrappedItem.left = this.lineWidth;
            wrappedItem.top = this.yOffset;
            wrappedItem.height = BrowserView.fontHeight + 2;
            wrappedItem.setLabel(wrappedLines.elementAt(lineIndex).toString());
            addItem(wrappedItem);
            // getItem(size - 1) is wrappedItem itself.
            this.lineItems.addElement(getItem(this.items.size() - 1));
            this.lineWidth += wrappedItem.width;
            if (wrappedItem.height > this.lineHeight) {
                this.lineHeight = wrappedItem.height;
            }
        }
    }

    /**
     * Builds one TaskEvent from the tags up to the closing onevent, and only then stores it on the
     * context. The type attribute is copied as given. Among go, prev and refresh, the last one
     * seen sets the action.
     */
    private void parseOnEvent(Enumeration elements, Object currentObject) {
        Tag tag = (Tag) currentObject;
        TaskEvent taskEvent = new TaskEvent(this.context);
        String typeAttr = tag.getAttribute("type");
        if (typeAttr != null) {
            taskEvent.type = typeAttr;
        }
        while (true) {
            currentObject = elements.nextElement();
            if (currentObject instanceof Tag) {
                Tag endTag = (Tag) currentObject;
                // context.onEvent is assigned only here. Without a closing onevent, nextElement
                // eventually throws and no event is stored.
                if (endTag.name.equals("onevent") && endTag.state == 2) {
                    this.context.onEvent = taskEvent;
                    return;
                }
                // go, prev and refresh count only in states 1 and 3; any other state, such as a
                // closing tag, is skipped.
                if (endTag.name.equals("go")) {
                    if (endTag.state != 1) {
                        if (endTag.state != 3) {
                            continue;
                        }
                    }
                    String hrefAttr = endTag.getAttribute("href");
                    String methodAttr = endTag.getAttribute("method");
                    FormSubmitItem submitItem = new FormSubmitItem(this.context);
                    if (hrefAttr != null) {
                        // The href has entities decoded, but unlike link URLs its single quotes
                        // are kept.
                        submitItem.url = Tag.decodeEntities(hrefAttr);
                    }
                    if (methodAttr != null) {
                        submitItem.method = methodAttr;
                    }
                    // A later prev or refresh replaces this action but leaves submit set.
                    taskEvent.action = "go";
                    taskEvent.submit = submitItem;
                } else {
                    if (endTag.name.equals("prev")) {
                        if (endTag.state != 1) {
                            if (endTag.state != 3) {
                                continue;
                            }
                        }
                        taskEvent.action = "prev";
                    }
                    if (endTag.name.equals("refresh")) {
                        if (endTag.state != 1) {
                            if (endTag.state != 3) {
                                continue;
                            }
                        }
                        taskEvent.action = "refresh";
                    }
                    // Only a postfield in a state other than 2 gets past this check; every other
                    // tag is ignored.
                    if (!endTag.name.equals("postfield") || endTag.state == 2) {
                        continue;
                    }
                    String nameAttr = endTag.getAttribute("name");
                    String valueAttr = endTag.getAttribute("value");
                    // Parameters attach only to a go that came earlier, so a postfield before any
                    // go is dropped. Names and values lose single quotes before decodeValue.
                    if (taskEvent.submit != null) {
                        taskEvent.submit.addParam(EntityDecoder.decodeValue(EntityDecoder.replace(nameAttr, "\'", "")), EntityDecoder.decodeValue(EntityDecoder.replace(valueAttr, "\'", "")));
                    }
                }
            }
        }
    }

    /**
     * An opening p starts a new line and may set alignment. A closing p finishes the current
     * line's alignment and resets it to left, but starts no new line.
     */
    private void parseParagraph(Object currentObject) {
        Tag paragraphTag = (Tag) currentObject;
        if (paragraphTag.state == 2) {
            if (this.align == 2) {
                alignLine();
            }
            this.lineItems.removeAllElements();
            // The next paragraph starts left-aligned unless its own align attribute says
            // otherwise.
            this.align = 0;
        } else if (paragraphTag.state == 1) {
            newLine(0, 0);
            String alignAttr = paragraphTag.getAttribute("align");
            // Matching ignores case, so "Center" gives 2. A missing or unknown value keeps the
            // current alignment.
            if (alignAttr != null) {
                if (alignAttr.toUpperCase().equals("LEFT")) {
                    this.align = 0;
                } else if (alignAttr.toUpperCase().equals("RIGHT")) {
                    this.align = 1;
                } else if (alignAttr.toUpperCase().equals("CENTER")) {
                    this.align = 2;
                }
            }
        }
    }

    /**
     * Only the opening card tag is used. A missing title becomes an empty one. The ontimer and
     * onenterforward URLs are stored with entities decoded and quotes removed.
     */
    private void parseCard(Object currentObject) {
        Tag cardTag = (Tag) currentObject;
        if (cardTag.state == 1) {
            CardInfo cardInfo = new CardInfo();
            cardTag.getAttribute("id");
            String titleAttr = cardTag.getAttribute("title");
            String ontimerAttr = cardTag.getAttribute("ontimer");
            String onenterforwardAttr = cardTag.getAttribute("onenterforward");
            String onenterbackwardAttr = cardTag.getAttribute("onenterbackward");
            if (titleAttr != null) {
                cardInfo.title = titleAttr;
            } else {
                cardInfo.title = "";
            }
            if (ontimerAttr != null) {
                cardInfo.onTimerUrl = EntityDecoder.replace(Tag.decodeEntities(ontimerAttr), "\'", "");
            }
            if (onenterforwardAttr != null) {
                cardInfo.onEnterForwardUrl = EntityDecoder.replace(Tag.decodeEntities(onenterforwardAttr), "\'", "");
            }
            if (onenterbackwardAttr != null) {
                EntityDecoder.replace(Tag.decodeEntities(onenterbackwardAttr), "\'", "");
            }
            // Each opening card replaces the context's card info, so the last one in the stream is
            // kept.
            this.context.cardInfo = cardInfo;
        }
    }

    /**
     * Places the ChoiceField at the cursor at once, 100 pixels wide, and then reads option tags
     * and text up to the closing select. Text sets the pending label, an opening option sets the
     * pending value, and a closing option adds the pair. Both start as "1" until something
     * replaces them.
     */
    private void parseSelect(Enumeration elements, Object currentObject) {
        Tag tag = (Tag) currentObject;
        ChoiceField choiceField = new ChoiceField();
        String nameAttr = tag.getAttribute("name");
        if (nameAttr != null) {
            choiceField.name = nameAttr;
        }
        String multipleAttr = tag.getAttribute("multiple");
        if (multipleAttr != null && multipleAttr.equals("true")) {
            choiceField.multiSelect = true;
        }
        String optionValue = "1";
        String optionText = "1";
        choiceField.setBounds(this.lineWidth, this.yOffset, 100, BrowserView.fontHeight + 2);
        addItem(choiceField);
        this.lineItems.addElement(getItem(this.items.size() - 1));
        while (true) {
            currentObject = elements.nextElement();
            if (!(currentObject instanceof Tag)) {
                optionText = currentObject.toString();
            } else if (((Tag) currentObject).name.equals("option") && ((Tag) currentObject).state == 1) {
                // getAttribute may return null when value is missing, and that null becomes the
                // option's value.
                optionValue = ((Tag) currentObject).getAttribute("value");
            } else if (((Tag) currentObject).name.equals("option") && ((Tag) currentObject).state == 2) {
                choiceField.items.addElement(new SelectOption(optionValue, optionText));
                // After every option the field resets to the first option, so with options A and B
                // the selection ends as A.
                SelectOption defaultOption = (SelectOption) choiceField.items.firstElement();
                choiceField.value = defaultOption.value;
                choiceField.selectedText = defaultOption.text;
                choiceField.updateShownText();
            } else if (((Tag) currentObject).name.equals("select") && ((Tag) currentObject).state == 2) {
                // The cursor moves only at the closing select, by the field's width at that point.
                this.lineWidth += getItem(this.items.size() - 1).width;
                if (getItem(this.items.size() - 1).height > this.lineHeight) {
                    this.lineHeight = getItem(this.items.size() - 1).height;
                    return;
                }
                return;
            }
        }
    }

    // A width or height in pixels; one that is no number, such as "50%", keeps the size given.
    private static int parseSize(String value, int size) {
        // Negative numbers parse too, so "-5" yields -5.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return size;
        }
    }

    // Returns the cell at the given row and column, or null when the row is missing or shorter.
    private static Object cellAt(Vector rows, int row, int column) {
        // Vector.elementAt throws if row is out of range; the callers keep row below rows.size().
        Vector cells = (Vector) rows.elementAt(row);
        if (cells == null || column >= cells.size()) {
            return null;
        }
        return cells.elementAt(column);
    }

    // Centers the items of the current line within maxWidth.
    private void alignLine() {
        if (!this.lineItems.isEmpty()) {
            // The span runs from the first item's left edge to the last item's right edge. Items
            // at 0 (40 wide) and 40 (60 wide) span 100, so with maxWidth 240 each shifts right by
            // 70.
            int contentWidth = this.lineItems.size() == 1 ? ((UiComponent) this.lineItems.elementAt(0)).width : (((UiComponent) this.lineItems.elementAt(this.lineItems.size() - 1)).left + ((UiComponent) this.lineItems.elementAt(this.lineItems.size() - 1)).width) - ((UiComponent) this.lineItems.elementAt(0)).left;
            int offset = 0;
            while (offset < this.lineItems.size()) {
                // When the content is wider than maxWidth, nothing shifts.
                if (this.maxWidth - contentWidth >= 0) {
                    ((UiComponent) this.lineItems.elementAt(offset)).left += (this.maxWidth - contentWidth) / 2;
                }
                offset++;
            }
        }
    }

    /**
     * Rebuilds items from the element stream. Text goes to layoutText with no URL, and each known
     * tag name goes to its handler. Handlers that take the enumeration consume it up to their
     * closing tag, so the outer loop resumes after them. Unknown tag names are ignored.
     */
    public final void layoutElements(Vector elements) {
        String altAttr;
        String urlAttr = null;
        String heightAttr;
        // Only items is reset here; the cursor, lineItems and alignment carry over from earlier
        // calls.
        this.items.removeAllElements();
        Enumeration elementEnumeration = elements.elements();
        Object nextObject = null;
        Object currentValue = null;
        while (elementEnumeration.hasMoreElements()) {
            Object currentObject = elementEnumeration.nextElement();
            if (!(currentObject instanceof Tag)) {
                layoutText(currentObject, null);
            } else if (currentObject instanceof Tag) {
                Tag tag = (Tag) currentObject;
                if (tag.name.equals("a")) {
                    parseLink(elementEnumeration, currentObject, null);
                } else if (tag.name.equals("br")) {
                    newLine(0, 0);
                    if (this.align == 2) {
                        alignLine();
                    }
                    this.lineItems.removeAllElements();
                } else if (tag.name.equals("img")) {
                    altAttr = tag.getAttribute("alt");
                    urlAttr = tag.getAttribute("src");
                    String widthAttr = tag.getAttribute("width");
                    heightAttr = tag.getAttribute("height");
                    ImageLink imageItem = new ImageLink(this.context);
                    // A plain image has no link. Its src only loses single quotes and has no
                    // entities decoded, unlike the src of link images.
                    imageItem.state = 0;
                    imageItem.setBounds(this.lineWidth, this.yOffset, 0, 0);
                    if (altAttr != null) {
                        imageItem.setCaption(altAttr);
                    }
                    if (urlAttr != null) {
                        imageItem.load(EntityDecoder.replace(urlAttr, "\'", ""));
                    }
                    if (widthAttr != null) {
                        imageItem.width = parseSize(widthAttr, imageItem.width);
                    }
                    if (heightAttr != null) {
                        imageItem.height = parseSize(heightAttr, imageItem.height);
                    }
                    addItem(imageItem);
                    this.lineItems.addElement(getItem(this.items.size() - 1));
                    this.lineWidth += getItem(this.items.size() - 1).width;
                    if (getItem(this.items.size() - 1).height > this.lineHeight) {
                        this.lineHeight = getItem(this.items.size() - 1).height;
                    }
                } else if (tag.name.equals("input")) {
                    // An input becomes an 80-pixel EditItem on the current line. maxlength is kept
                    // as the raw string with its quotes removed.
                    String nameAttr = tag.getAttribute("name");
                    String typeAttr = tag.getAttribute("type");
                    String maxLengthAttr = tag.getAttribute("maxlength");
                    String valueAttr = tag.getAttribute("value");
                    EditItem editItem = new EditItem();
                    editItem.setBounds(this.lineWidth, this.yOffset, 80, BrowserView.fontHeight + 2);
                    if (nameAttr != null) {
                        editItem.name = EntityDecoder.replace(nameAttr, "\'", "");
                    }
                    if (typeAttr != null) {
                        EntityDecoder.replace(typeAttr, "\'", "");
                    }
                    if (maxLengthAttr != null) {
                        editItem.maxLength = EntityDecoder.replace(maxLengthAttr, "\'", "");
                    }
                    if (valueAttr != null) {
                        editItem.setText(EntityDecoder.replace(valueAttr, "\'", ""));
                    }
                    addItem(editItem);
                    this.lineItems.addElement(getItem(this.items.size() - 1));
                    this.lineWidth += getItem(this.items.size() - 1).width;
                    if (getItem(this.items.size() - 1).height > this.lineHeight) {
                        this.lineHeight = getItem(this.items.size() - 1).height;
                    }
                } else if (tag.name.equals("anchor")) {
                    // Starts 40 pixels wide and grows to the text width plus 4 when the text is
                    // wider; 60-pixel text gives 64. Later text replaces earlier text. go, prev,
                    // refresh and postfield are handled as in parseOnEvent.
                    AnchorItem anchorItem = new AnchorItem(this.context);
                    anchorItem.setBounds(this.lineWidth, this.yOffset, 40, BrowserView.fontHeight + 2);
                    addItem(anchorItem);
                    this.lineItems.addElement(getItem(this.items.size() - 1));
                    while (true) {
                        // An anchor without a closing tag makes nextElement throw once the
                        // elements run out.
                        nextObject = elementEnumeration.nextElement();
                        if (!(nextObject instanceof Tag)) {
                            currentValue = nextObject.toString();
                            anchorItem.text = (String) currentValue;
                            if (currentValue != null && BrowserView.stringWidth((String) currentValue) > anchorItem.width) {
                                anchorItem.width = BrowserView.stringWidth((String) currentValue) + 4;
                            }
                        } else if (((Tag) nextObject).name.equals("anchor") && ((Tag) nextObject).state == 2) {
                            break;
                        } else {
                            if (((Tag) nextObject).name.equals("go")) {
                                if (((Tag) nextObject).state != 1) {
                                    if (((Tag) nextObject).state != 3) {
                                        continue;
                                    }
                                }
                                String hrefAttr = ((Tag) nextObject).getAttribute("href");
                                String methodAttr = ((Tag) nextObject).getAttribute("method");
                                FormSubmitItem submitItem = new FormSubmitItem(this.context);
                                if (hrefAttr != null) {
                                    submitItem.url = Tag.decodeEntities(hrefAttr);
                                }
                                if (methodAttr != null) {
                                    submitItem.method = methodAttr;
                                }
                                anchorItem.action = "go";
                                anchorItem.submit = submitItem;
                            } else {
                                if (((Tag) nextObject).name.equals("prev")) {
                                    if (((Tag) nextObject).state != 1) {
                                        if (((Tag) nextObject).state != 3) {
                                            continue;
                                        }
                                    }
                                    anchorItem.action = "prev";
                                }
                                if (((Tag) nextObject).name.equals("refresh")) {
                                    if (((Tag) nextObject).state != 1) {
                                        if (((Tag) nextObject).state != 3) {
                                            continue;
                                        }
                                    }
                                    anchorItem.action = "refresh";
                                }
                                if (((Tag) nextObject).name.equals("postfield") && ((Tag) nextObject).state != 2) {
                                    String nameAttr = ((Tag) nextObject).getAttribute("name");
                                    String valueAttr = ((Tag) nextObject).getAttribute("value");
                                    if (anchorItem.submit != null) {
                                        anchorItem.submit.addParam(EntityDecoder.decodeValue(EntityDecoder.replace(nameAttr, "\'", "")), EntityDecoder.decodeValue(EntityDecoder.replace(valueAttr, "\'", "")));
                                    }
                                }
                            }
                        }
                    }
                    // The cursor moves past the anchor only after its closing tag, using the width
                    // reached by then.
                    this.lineWidth += getItem(this.items.size() - 1).width;
                    if (getItem(this.items.size() - 1).height > this.lineHeight) {
                        this.lineHeight = getItem(this.items.size() - 1).height;
                    }
                } else if (tag.name.equals("table")) {
                    TableItem table = new TableItem();
                    tag.getAttribute("align");
                    tag.getAttribute("columns");
                    tag.getAttribute("border");
                    // A table always starts on a new line, so its left edge is lineWidth 0.
                    newLine(0, 0);
                    if (this.align == 2) {
                        alignLine();
                    }
                    this.lineItems.removeAllElements();
                    table.left = this.lineWidth;
                    table.top = this.yOffset;
                    // Stays null until a tr or td opens a row.
                    Vector currentRow = null;
                    while (true) {
                        nextObject = elementEnumeration.nextElement();
                        if (nextObject instanceof Tag) {
                            if (((Tag) nextObject).name.equals("table") && ((Tag) nextObject).state == 2) {
                                // An empty table adds no items and leaves yOffset after the line
                                // break it already made.
                                if (table.rows.isEmpty()) {
                                    break;
                                }
                                // cumulative row heights
                                table.rowEnds = new int[table.rows.size()];
                                // rowEnds[r] is the total height of rows 0 through r. Rows 20 and
                                // 18 pixels tall give 20 and 38.
                                for (int row = 0; row < table.rows.size(); row++) {
                                    int maxHeight = 0;
                                    Vector v = (Vector) table.rows.elementAt(row);
                                    if (v != null) {
                                        for (int cell = 0; cell < v.size(); cell++) {
                                            if (maxHeight < ((UiComponent) v.elementAt(cell)).height) {
                                                maxHeight = ((UiComponent) v.elementAt(cell)).height;
                                            }
                                        }
                                        // A null row keeps its end at 0, and the row after it then
                                        // builds on that 0.
                                        if (row > 0) {
                                            table.rowEnds[row] = maxHeight + table.rowEnds[row - 1];
                                        } else {
                                            table.rowEnds[row] = maxHeight;
                                        }
                                    }
                                }
                                // cumulative column widths
                                int columnCount = 0;
                                // The column count is the length of the longest row; cellAt
                                // returns null for the missing cells of shorter rows.
                                for (int row = 0; row < table.rows.size(); row++) {
                                    Vector rowCells = (Vector) table.rows.elementAt(row);
                                    if (rowCells != null && rowCells.size() > columnCount) {
                                        columnCount = rowCells.size();
                                    }
                                }
                                // columnEnds[c] is the total width of columns 0 through c, where each
                                // column is as wide as its widest cell. For example, columns 50
                                // and 30 pixels wide give columnEnds 50 and 80.
                                table.columnEnds = new int[columnCount];
                                // Each column is as wide as its widest non-null cell across all
                                // rows.
                                for (int column = 0; column < columnCount; column++) {
                                    int maxWidth = 0;
                                    for (int row = 0; row < table.rows.size(); row++) {
                                        Object cell = cellAt(table.rows, row, column);
                                        if (cell != null && maxWidth < ((UiComponent) cell).width) {
                                            maxWidth = ((UiComponent) cell).width;
                                        }
                                    }
                                    if (column > 0) {
                                        table.columnEnds[column] = maxWidth + table.columnEnds[column - 1];
                                    } else {
                                        table.columnEnds[column] = maxWidth;
                                    }
                                }
                                // Cells are positioned from the table origin and the cumulative
                                // sizes, not from their own earlier bounds.
                                for (int row = 0; row < table.rowEnds.length; row++) {
                                    for (int c = 0; c < table.columnEnds.length; c++) {
                                        Object currentCell = cellAt(table.rows, row, c);
                                        if (currentCell != null) {
                                            UiComponent cellComponent = (UiComponent) currentCell;
                                            if (c > 0) {
                                                // Columns after the first start 4 pixels per column
                                                // index beyond the width of the columns before them.
                                                // For example, column 1 with columnEnds[0] = 50 starts
                                                // at originX + 54.
                                                cellComponent.left = table.left + table.columnEnds[c - 1] + (c << 2);
                                            } else {
                                                // The first column and first row are inset 1 pixel
                                                // from the table origin.
                                                cellComponent.left = table.left + 1;
                                            }
                                            if (row > 0) {
                                                // Rows after the first start below the rows above
                                                // them plus the column index. Row 1, column 2 with
                                                // rowEnds[0] = 20 lands at top + 22.
                                                cellComponent.top = table.top + table.rowEnds[row - 1] + c;
                                            } else {
                                                cellComponent.top = table.top + 1;
                                            }
                                        }
                                    }
                                }
                                // Cells are added row by row only after positioning and are never
                                // put in lineItems, so alignLine does not move them.
                                for (int row = 0; row < table.rowEnds.length; row++) {
                                    for (int c = 0; c < table.columnEnds.length; c++) {
                                        Object currentCell = cellAt(table.rows, row, c);
                                        if (currentCell != null) {
                                            addItem((UiComponent) currentCell);
                                        }
                                    }
                                }
                                // The table's height is its last cumulative row end. The cursor
                                // moves down by that height, and lineWidth stays 0.
                                table.height = table.rowEnds[table.rowEnds.length - 1];
                                this.yOffset += table.height;
                                break;
                            } else {
                                // An opening tr starts a fresh row. A closing tr appends the
                                // current row, which is null if no tr or td opened one.
                                if (((Tag) nextObject).name.equals("tr") && ((Tag) nextObject).state == 1) {
                                    currentRow = new Vector(2);
                                }
                                if (((Tag) nextObject).name.equals("tr") && ((Tag) nextObject).state == 2) {
                                    table.rows.addElement(currentRow);
                                }
                                // A td outside any tr creates its own row. The cell's content is
                                // read up to the closing td: text becomes a label-only LinkItem,
                                // an a is collected through parseLink, and an img becomes a 30x20
                                // image. Other tags are skipped.
                                if (((Tag) nextObject).name.equals("td") && ((Tag) nextObject).state == 1) {
                                    if (currentRow == null) {
                                        currentRow = new Vector(2);
                                    }
                                    while (true) {
                                        currentValue = elementEnumeration.nextElement();
                                        if (!(currentValue instanceof Tag)) {
                                            LinkItem linkItem = new LinkItem(this.context);
                                            linkItem.setLabel(currentValue.toString());
                                            currentRow.addElement(linkItem);
                                        } else if (((Tag) currentValue).name.equals("td") && ((Tag) currentValue).state == 2) {
                                            break;
                                        } else {
                                            if (((Tag) currentValue).name.equals("a") && ((Tag) currentValue).state == 1) {
                                                parseLink(elementEnumeration, currentValue, currentRow);
                                            }
                                            if (((Tag) currentValue).name.equals("img")) {
                                                String altText = ((Tag) currentValue).getAttribute("alt");
                                                String srcText = ((Tag) currentValue).getAttribute("src");
                                                ImageLink imageLink = new ImageLink(this.context);
                                                imageLink.state = 0;
                                                // These bounds are replaced when the table code
                                                // positions the cells.
                                                imageLink.setBounds(this.lineWidth, this.yOffset, 30, 20);
                                                if (altText != null) {
                                                    imageLink.setCaption(altText);
                                                }
                                                if (srcText != null) {
                                                    imageLink.load(EntityDecoder.replace(srcText, "\'", ""));
                                                }
                                                currentRow.addElement(imageLink);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (tag.name.equals("p")) {
                    parseParagraph(currentObject);
                } else if (tag.name.equals("card")) {
                    parseCard(currentObject);
                } else if (tag.name.equals("select")) {
                    parseSelect(elementEnumeration, currentObject);
                } else if (tag.name.equals("onevent")) {
                    parseOnEvent(elementEnumeration, currentObject);
                } else if (tag.name.equals("timer")) {
                    // The timer's value is kept as the raw attribute string and replaces any
                    // earlier timer on the context.
                    TimerItem timerItem = new TimerItem();
                    String valueAttr = tag.getAttribute("value");
                    if (valueAttr != null) {
                        timerItem.value = valueAttr;
                    }
                    this.context.timer = timerItem;
                }
            }
        }
    }
}

/*
 * Submits a form when its key is pressed and draws nothing itself. keyPressed joins the params, in
 * the order they were added, into a name=value query. Values of "$" params are taken from EditItem
 * or ChoiceField items of the same name on the owner page. The url is then resolved against the
 * owner's current url. A method other than null, empty or GET (in any case) sends the query as a
 * UTF-8 POST body; otherwise the query is appended to the url and opened.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FormSubmitItem extends UiComponent
{
    /**
     * Overwritten with its resolved absolute form on each key press.
     */
    public String url;
    public String method;
    /**
     * FormParam pairs in the order added; duplicates are kept and each yields its own pair.
     */
    private Vector params;
    private BrowserView owner;

    public FormSubmitItem(final BrowserView owner) {
        this.method = "get";
        this.params = new Vector();
        this.owner = owner;
    }

    public final void addParam(final String name, final String value) {
        this.params.addElement(new FormParam(name, value));
    }

    /**
     * The key code is not used; any key submits.
     */
    public final void keyPressed(int key) {
        String query = null;
        for (int i = 0; i < this.params.size(); ++i) {
            final FormParam param = (FormParam)this.params.elementAt(i);
            System.out.println("pf.value = " + param.value);
            // A value like "${name}" takes the UTF-8 encoded text of the EditItem, or the value of
            // the ChoiceField, of that name. The first and last characters are dropped, so two are
            // needed around the name. With no match the param is skipped.
            if (param.value.startsWith("$")) {
                // Example: "${city}" has 7 characters, and substring(2, 6) gives "city".
                final String fieldName = param.value.substring(2, param.value.length() - 1);
                // Items are searched in page order, and the first match adds its pair and ends the
                // search.
                for (int j = 0; j < this.owner.pageItems.size(); ++j) {
                    if (this.owner.getItem(j) instanceof EditItem) {
                        if (((EditItem)this.owner.getItem(j)).name.equals(fieldName)) {
                            if (query == null) {
                                query = String.valueOf(param.name) + "=" + UrlEncoder.encodeWithCharset(((EditItem)this.owner.getItem(j)).text, "UTF-8");
                                break;
                            }
                            query = String.valueOf(query) + "&" + param.name + "=" + UrlEncoder.encodeWithCharset(((EditItem)this.owner.getItem(j)).text, "UTF-8");
                            break;
                        }
                    }
                    else if (this.owner.getItem(j) instanceof ChoiceField && ((ChoiceField)this.owner.getItem(j)).name.equals(fieldName)) {
                        if (query == null) {
                            query = String.valueOf(param.name) + "=" + UrlEncoder.encodeWithCharset(((ChoiceField)this.owner.getItem(j)).value, "UTF-8");
                            break;
                        }
                        query = String.valueOf(query) + "&" + param.name + "=" + UrlEncoder.encodeWithCharset(((ChoiceField)this.owner.getItem(j)).value, "UTF-8");
                        break;
                    }
                }
            }
            else if (query == null) {
                // Literal values go through UrlEncoder.encode, not through the UTF-8 variant used
                // for field values.
                query = String.valueOf(param.name) + "=" + UrlEncoder.encode(param.value);
            }
            else {
                query = String.valueOf(query) + "&" + param.name + "=" + UrlEncoder.encode(param.value);
            }
        }
        System.out.println("组成的链接地址 = " + query);
        // Examples: "post" or "PUT" send a POST; "get", "Get", an empty method or a null method
        // use GET.
        if (this.method != null && !this.method.toUpperCase().equals("GET") && !this.method.equals("")) {
            System.out.println("method是post");
            this.url = TextUtil.resolveUrl(this.owner.currentUrl, this.url);
            // The resolved url is handed to rememberUrl before the request is sent.
            this.owner.rememberUrl(this.url);
            try {
                // With no params the body is empty.
                this.owner.request(this.url, (query == null ? "" : query).getBytes("UTF-8"), "POST");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        System.out.println("当前的地址" + this.owner.currentUrl);
        System.out.println("原来的地址" + this.url);
        this.url = TextUtil.resolveUrl(this.owner.currentUrl, this.url);
        final String fullUrl;
        // When the URL already has a "?", query is appended after a "&"; with no params the URL
        // stays as it is.
        if (query == null) {
            fullUrl = this.url;
        }
        else if (this.url.indexOf(63) == -1) {
            fullUrl = String.valueOf(this.url) + "?" + query;
        }
        else {
            fullUrl = String.valueOf(this.url) + "&" + query;
        }
        System.out.println("最后的链接地址 = " + fullUrl);
        this.owner.openUrl(fullUrl);
    }

    /**
     * Both paint methods are empty, so the item has no visible form on the page.
     */
    public final void paintBackground(final Graphics graphics) {
    }

    public final void paint(final Graphics graphics) {
    }
}

/**
 * A WML onevent: type is the event ("onenterforward", "ontimer"), action the task inside it
 * ("go", "prev" or "refresh"), and submit the go task with its postfields.
 */
public final class TaskEvent
{
    public TaskEvent(BrowserView owner)
    {
        this.owner = owner;
    }

    /**
     * Runs the task as if the user had pressed key on it.
     */
    public final void dispatch(int key)
    {
        // type is not consulted; only action and submit decide what runs.
        perform(owner, action, submit, key);
    }

    /**
     * A go submits its form item, prev goes one page back and refresh reloads the page. Any other
     * action does nothing.
     */
    static void perform(BrowserView owner, String action, FormSubmitItem submit, int key)
    {
        // A null action matches none of the three and does nothing.
        if("go".equals(action))
        {
            // key reaches only the submit item of a go; a go without one does nothing.
            if(submit != null)
                submit.keyPressed(key);
        } else
        if("prev".equals(action))
            owner.goBack();
        else
        if("refresh".equals(action))
            owner.refresh();
    }

    public String type;
    public String action;
    public FormSubmitItem submit;
    private BrowserView owner;
}

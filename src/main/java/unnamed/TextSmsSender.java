/*
 * Sends a text SMS to the owning connection's address through its SmsManager, with no service
 * centre and no sent or delivery callbacks.
 */
package unnamed;

public final class TextSmsSender implements SmsMessage
{
    private SmsConnection owner;
    private String text;

    TextSmsSender(SmsConnection TConnection)
    {
        this.text = new String(); 
        this.owner = TConnection;
    }

    @Override
    public void send() 
    {
        this.owner.smsManager.sendTextMessage(owner.address, null, text, null, null);
    }

    /**
     * Sets the message body.
     */
    public void setText(String text)
    {
        this.text = text;
        return;
    }

    /**
     * The address is stored on the shared connection, so every sender made by that connection uses
     * it from then on.
     */
    public void setAddress(String address)
    {
        this.owner.address = address; 
        return;
    }

  
}

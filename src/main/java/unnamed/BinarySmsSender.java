/*
 * Sends this sender's byte array as a data SMS to the owning connection's address through its
 * SmsManager, using port 0 and no callbacks.
 */
package unnamed;

public final class BinarySmsSender implements SmsMessage
{

    private SmsConnection owner;

    private byte data[];

    BinarySmsSender(SmsConnection owner)
    {
      
        this.owner = owner;
        this.data = new byte[0] ;
        
    }

    @Override
    public void send() 
    {
        this.owner.smsManager.sendDataMessage(owner.address, null, (short)0, this.data, null, null);
    }

   
}

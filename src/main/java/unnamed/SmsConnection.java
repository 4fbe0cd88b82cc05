/*
 * Holds the platform's default SmsManager and a destination address, and builds message senders
 * that use both. createMessage gives a text sender for type 1, a binary sender for type 2 and null
 * for any other type. send simply calls the message's own send.
 */
package unnamed;

import android.telephony.gsm.SmsManager;

public final class SmsConnection implements Resource
{

    SmsManager smsManager;
    String address;

    public SmsConnection(String str)
    {   
        smsManager = SmsManager.getDefault() ;
        address = str;
    }

    @Override
    public void close() 
    {

    }

    public SmsMessage createMessage(int type) 
    {
        SmsMessage message = null ;
        
        switch(type) {
            case 1:
                {
                    message = new TextSmsSender(this);
                    break;
                }

            case 2:
                {
                     message = new BinarySmsSender(this);
                     break;
                }
        }

        return message;
    }

    public void send(SmsMessage message) 
    {
        message.send();
    }

  
}

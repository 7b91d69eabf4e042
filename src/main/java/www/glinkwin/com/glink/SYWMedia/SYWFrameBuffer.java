/*
 * Keeps a fixed ring of reusable Frame slots. in() copies data into the slot at widx, get() peeks
 * at the slot at ridx, and free() releases it. Both counters only grow, so widx minus ridx is the
 * number of frames waiting.
 */
package www.glinkwin.com.glink.SYWMedia;

import java.util.ArrayList;

public class SYWFrameBuffer {
    public class Frame{
        byte[] buffer;
        int data_lens = 0;
        int type;
        long date;
        public Frame(int size){
            buffer = new byte[size];
        }
    }
    long ridx = 0,widx = 0;
    ArrayList<Frame> frameList = new ArrayList<Frame>();
    public SYWFrameBuffer(int size,int capacity){
        for (int i = 0; i < capacity; i++ ){
            frameList.add(new Frame(size));
        }
    }
    public Frame get(){
        return (widx-ridx > 0) ? frameList.get((int) (ridx % frameList.size())) : null;
    }

    public void free(){
        if(ridx < widx)
            ridx++;
    }
    /**
     * Returns false when every slot is full. A slot's buffer is replaced by a larger one when len
     * exceeds it.
     */
    public boolean in(byte [] buf,int head,int len,long date,int type) {

        if((widx - ridx) >= frameList.size())
            return false;
        Frame frame = frameList.get((int) (widx % frameList.size()));

        if(frame.buffer.length < len) {
            frame.buffer = new byte[len];
        }
        System.arraycopy(buf,head,frame.buffer,0,len);
        frame.data_lens = len;
        frame.type = type;
        frame.date = date;
        widx++;
        return true;

    }

}

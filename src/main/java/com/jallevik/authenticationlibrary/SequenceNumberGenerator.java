package com.jallevik.authenticationlibrary;

import androidx.annotation.Keep;

@Keep
public class SequenceNumberGenerator {
    /**
     * Zero means no native generator is attached.
     */
    private long m_internalPtr = 0; //Permit keeping a pointer to native class

    /**
     * Frees the native generator only when the collector finalizes this object, so release timing
     * is unpredictable.
     */
    protected void finalize() throws Throwable {
        if (m_internalPtr != 0) {
            destroyNativeSequenceNumberGenerator(m_internalPtr);
        }
        super.finalize();
    }

    public int getNextSequenceNumber()
    {
        // Returns -1 when no native generator is attached.
        if(m_internalPtr == 0)
        {
            return -1;
        }
        else
        {
            return getNextSequenceNumber(m_internalPtr);
        }
    }

    //Stores the pointer to the native generator; set from native code
    private void setInternalPtr(long nativePtr)
    {
        m_internalPtr = nativePtr;
    }

    /**
     * Static synchronized: calls are serialized across every generator instance.
     */
    private synchronized static native void destroyNativeSequenceNumberGenerator(long ptr);
    private synchronized static native int getNextSequenceNumber(long ptr);
}

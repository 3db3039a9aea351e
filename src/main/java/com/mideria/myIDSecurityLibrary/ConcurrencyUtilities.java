/*
 * Provides a wait/notify gate in which doWait blocks a thread until another thread calls doSignal.
 * Both methods guard one boolean flag, kept behind SignallingInterface, with a single
 * ReentrantLock and its Condition.
 */
package com.mideria.myIDSecurityLibrary;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class ConcurrencyUtilities
{
    interface SignallingInterface
    {
        void setNewSignallingValue(boolean conditionSignalled);

        boolean getCurrentSignallingValue();
    }

    static class WaitAndSignal
    {
        private SignallingInterface mSignallingInterface;
        private Lock mLock;
        private Condition mCondition;

        public WaitAndSignal()
        {
            // The default flag lives in an anonymous object, so each WaitAndSignal instance has
            // its own.
            this(new SignallingInterface()
            {
                private boolean mConditionSignalled;

                public boolean getCurrentSignallingValue()
                {
                    return mConditionSignalled;
                }

                public void setNewSignallingValue(boolean conditionSignalled)
                {
                    mConditionSignalled = conditionSignalled;
                }
            });

        }

        public WaitAndSignal(SignallingInterface signallingInterface)
        {
            mSignallingInterface = signallingInterface;
            // The flag starts false, so a doWait that comes before any doSignal blocks.
            mSignallingInterface.setNewSignallingValue(false);

            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
        }

        public void doSignal()
        {
              mLock.lock();

              try
              {
                  mSignallingInterface.setNewSignallingValue(true);
                  // signal wakes at most one waiting thread; the flag stays true afterwards, since
                  // nothing here sets it back to false, so later doWait calls return at once.
                  mCondition.signal();
              }
              finally
              {
                  mLock.unlock();
              }
        }

        public void doWait()
        {
            mLock.lock();

            try
            {
                // The loop re-checks the flag after each wakeup so a spurious wakeup does not end
                // the wait.
                while (!mSignallingInterface.getCurrentSignallingValue())
                {
                    mCondition.await();
                }
            }
            catch (InterruptedException ex)
            {
                // On interrupt the wait ends early, possibly with the flag still false; the
                // interrupt status is restored so callers can detect it.
                Thread.currentThread().interrupt();
            }
            finally
            {
                mLock.unlock();
            }
        }
    }
}

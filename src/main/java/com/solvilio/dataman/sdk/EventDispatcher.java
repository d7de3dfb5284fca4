/*
 * Routes SDK events to application listeners on the thread chosen by the caller. Each event kind
 * has one listener slot, which its setter fills or clears. Each raise method reads its slot once
 * and returns at once if the slot is empty; otherwise it posts a Runnable to the Handler given at
 * construction, so the callback runs later on that Handler's thread, not on the thread that raised
 * the event. Events raised while no listener is set are dropped rather than queued, so setting a
 * listener afterwards does not replay them. Callbacks posted from one thread run in the order they
 * were posted.
 */
package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * There is one optional listener per event kind. Setting a listener replaces the previous one
 * instead of adding to it, so at most one subscriber per kind is notified.
 */
class EventDispatcher {
    /**
     * Every post goes to this Handler, which is fixed at construction. The Looper behind it
     * decides which thread runs the listener callbacks; a Handler built on the main Looper, for
     * example, delivers on the main thread.
     */
    private Handler mHandler;
    /**
     * Each listener slot starts as null, meaning no subscriber, and the matching raise method then
     * returns without posting anything.
     */
    private DataManSystem.OnConnectedListener        mOnConnectedListener        = null;
    private DataManSystem.OnConnectionErrorListener  mOnConnectionErrorListener  = null;
    private DataManSystem.OnDisconnectedListener     mOnDisconnectedListener     = null;
    private DataManSystem.OnBinaryDataTransferProgressListener
            mOnBinaryDataTransferProgressListener                                = null;
    private DataManSystem.OnOffProtocolByteReceivedListener
            mOnOffProtocolByteReceivedListener                                   = null;
    private DataManSystem.OnReadStringArrivedListener
            mOnReadStringArrivedListener                                         = null;
    private DataManSystem.OnXmlResultArrivedListener mOnXmlResultArrivedListener = null;
    private DataManSystem.OnXmlStatisticsArrivedListener
            mOnXmlStatisticsArrivedListener                                      = null;
    private DataManSystem.OnImageArrivedListener     mOnImageArrivedListener     = null;
    private DataManSystem.OnImageGraphicsArrivedListener
            mOnImageGraphicsArrivedListener                                      = null;
    private DataManSystem.OnTrainingResultArrivedListener
            mOnTrainingResultArrivedListener                                     = null;
    private DataManSystem.OnCodeQualityDataArrivedListener
            mOnCodeQualityDataArrivedListener                                    = null;
    private DataManSystem.OnStatusEventArrivedListener
            mOnStatusEventArrivedListener                                        = null;
    private DataManSystem.OnSystemWentOnlineListener
            mOnSystemWentOnlineListener                                          = null;
    private DataManSystem.OnSystemWentOfflineListener
            mOnSystemWentOfflineListener                                         = null;
    private DataManSystem.OnHeartbeatResponseMissedListener
            mOnHeartbeatResponseMissedListener                                   = null;

    /**
     * The handler is stored as given. It is first used only when a raise method finds a listener
     * set.
     */
    EventDispatcher(Handler handler) {
        mHandler = handler;
    }

    /**
     * Passing null clears the slot, so later connected events are dropped. Runnables that were
     * already posted keep the listener they captured, so a replaced or cleared listener can still
     * receive events raised before the change.
     */
    void setOnConnectedListener(DataManSystem.OnConnectedListener _onConnectedListener) {
        mOnConnectedListener = _onConnectedListener;
    }

    void setOnConnectionErrorListener(DataManSystem.OnConnectionErrorListener _onConnectionErrorListener) {
        mOnConnectionErrorListener = _onConnectionErrorListener;
    }

    void setOnDisconnectedListener(DataManSystem.OnDisconnectedListener _onDisconnectedListener) {
        mOnDisconnectedListener = _onDisconnectedListener;
    }

    void setOnBinaryDataTransferProgressListener(DataManSystem.OnBinaryDataTransferProgressListener
                                                         _onBinaryDataTransferProgressListener) {
        mOnBinaryDataTransferProgressListener = _onBinaryDataTransferProgressListener;
    }

    void setOnOffProtocolByteReceivedListener(DataManSystem.OnOffProtocolByteReceivedListener
                                                      _onOffProtocolByteReceivedListener) {
        mOnOffProtocolByteReceivedListener = _onOffProtocolByteReceivedListener;
    }

    void setOnReadStringArrivedListener(DataManSystem.OnReadStringArrivedListener
                                                _onReadStringArrivedListener) {
        mOnReadStringArrivedListener = _onReadStringArrivedListener;
    }

    void setOnXmlResultArrivedListener(DataManSystem.OnXmlResultArrivedListener
                                               _onXmlResultArrivedListener) {
        mOnXmlResultArrivedListener = _onXmlResultArrivedListener;
    }

    void setOnXmlStatisticsArrivedListener(DataManSystem.OnXmlStatisticsArrivedListener
                                                   _onXmlStatisticsArrivedListener) {
        mOnXmlStatisticsArrivedListener = _onXmlStatisticsArrivedListener;
    }

    void setOnImageArrivedListener(DataManSystem.OnImageArrivedListener _onImageArrivedListener) {
        mOnImageArrivedListener = _onImageArrivedListener;
    }

    void setOnImageGraphicsArrivedListener(DataManSystem.OnImageGraphicsArrivedListener
                                                       _onImageGraphicsArrivedListener) {
        mOnImageGraphicsArrivedListener = _onImageGraphicsArrivedListener;
    }

    void setOnTrainingResultArrivedListener(DataManSystem.OnTrainingResultArrivedListener
                                                    _onTrainingResultArrivedListener) {
        mOnTrainingResultArrivedListener = _onTrainingResultArrivedListener;
    }

    void setOnCodeQualityDataArrivedListener(DataManSystem.OnCodeQualityDataArrivedListener
                                                     _onCodeQualityDataArrivedListener) {
        mOnCodeQualityDataArrivedListener = _onCodeQualityDataArrivedListener;
    }

    void setOnStatusEventArrivedListener(DataManSystem.OnStatusEventArrivedListener
                                                 _onStatusEventArrivedListener) {
        mOnStatusEventArrivedListener = _onStatusEventArrivedListener;
    }

    void setOnSystemWentOnlineListener(DataManSystem.OnSystemWentOnlineListener
                                               _onSystemWentOnlineListener) {
        mOnSystemWentOnlineListener = _onSystemWentOnlineListener;
    }

    void setOnSystemWentOfflineListener(DataManSystem.OnSystemWentOfflineListener
                                                _onSystemWentOfflineListener) {
        mOnSystemWentOfflineListener = _onSystemWentOfflineListener;
    }

    /**
     * Passing null stops heartbeat-miss notifications. Nothing in this class counts or tracks the
     * misses themselves.
     */
    void setOnHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener
                                                      _onHeartbeatResponseMissedListener) {
        mOnHeartbeatResponseMissedListener = _onHeartbeatResponseMissedListener;
    }

    /**
     * This method shows the snapshot, check and post pattern that every raise method below
     * repeats.
     */
    void raiseConnectedEvent(final DataManSystem dataManSystem) {
        // Reading the field once into a final local makes the null check and the later call use
        // the same object. If a setter clears the field after the check, the posted Runnable still
        // holds a non-null listener and cannot throw a NullPointerException for that reason.
        final DataManSystem.OnConnectedListener listener = mOnConnectedListener;
        if (null == listener) {
            return;
        }
        // post only queues the Runnable and returns. This method therefore never waits for the
        // listener and never sees exceptions the listener throws; those surface on the Handler's
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected(dataManSystem);
            }
        });
    }

    /**
     * The exception object reaches the listener unchanged; it is neither logged nor wrapped here.
     */
    void raiseConnectionErrorEvent(final DataManSystem dataManSystem, final Exception exception) {
        final DataManSystem.OnConnectionErrorListener listener = mOnConnectionErrorListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionError(dataManSystem, exception);
            }
        });
    }

    /**
     * Only the system reference is carried, unlike the connection-error event, which also passes
     * an exception.
     */
    void raiseDisconnectedEvent(final DataManSystem dataManSystem) {
        final DataManSystem.OnDisconnectedListener listener = mOnDisconnectedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(dataManSystem);
            }
        });
    }

    /**
     * The progress values are forwarded exactly as given, with no percentage computed and no range
     * check. For example, totalDataSize 4096 and bytesTransferred 1024 reach the listener as those
     * two numbers, and the listener must work out the 25% itself.
     */
    void raiseBinaryDataTransferProgressEvent(final DataManSystem dataManSystem,
                                               final TransferDirection direction,
                                               final int totalDataSize,
                                               final int bytesTransferred) {
        final DataManSystem.OnBinaryDataTransferProgressListener listener =
                mOnBinaryDataTransferProgressListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBinaryDataTransferProgress(dataManSystem,
                        direction, totalDataSize, bytesTransferred);
            }
        });
    }

    /**
     * One Runnable is posted per received byte. A burst of n off-protocol bytes therefore queues n
     * callbacks, delivered in arrival order when they are raised from one thread.
     */
    void raiseOffProtocolByteReceivedEvent(final DataManSystem dataManSystem,
                                                final byte receivedByte) {
        final DataManSystem.OnOffProtocolByteReceivedListener listener =
                mOnOffProtocolByteReceivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOffProtocolByteReceived(dataManSystem,
                        receivedByte);
            }
        });
    }

    /**
     * resultId is forwarded with the string, so listeners can pair it with the XML result, image
     * and graphics events, which also take a resultId.
     */
    void raiseReadStringArrivedEvent(final DataManSystem dataManSystem,
                                      final int resultId,
                                      final String readString) {
        final DataManSystem.OnReadStringArrivedListener listener = mOnReadStringArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReadStringArrived(
                        dataManSystem, resultId, readString);
            }
        });
    }

    /**
     * The XML text is passed through unparsed, and the listener must parse it.
     */
    void raiseXmlResultArrivedEvent(final DataManSystem dataManSystem,
                                     final int resultId,
                                     final String xmlResult) {
        final DataManSystem.OnXmlResultArrivedListener listener = mOnXmlResultArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onXmlResultArrived(dataManSystem, resultId, xmlResult);
            }
        });
    }

    /**
     * Unlike the result events, statistics carry no resultId.
     */
    void raiseXmlStatisticsArrivedEvent(final DataManSystem dataManSystem,
                                         final String xmlStatistics) {
        final DataManSystem.OnXmlStatisticsArrivedListener listener =
                mOnXmlStatisticsArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onXmlStatisticsArrived(
                        dataManSystem, xmlStatistics);
            }
        });
    }

    /**
     * The Bitmap reference itself is handed over, so the listener receives the same object that
     * the caller passed in.
     */
    void raiseImageArrivedEvent(final DataManSystem dataManSystem,
                                 final int resultId,
                                 final Bitmap image) {
        final DataManSystem.OnImageArrivedListener listener = mOnImageArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onImageArrived(dataManSystem, resultId, image);
            }
        });
    }

    /**
     * The graphics string is forwarded as it is. Nothing here checks that an image with the same
     * resultId was raised.
     */
    void raiseImageGraphicsArrivedEvent(final DataManSystem dataManSystem,
                                         final int resultId,
                                         final String imageGraphics) {
        final DataManSystem.OnImageGraphicsArrivedListener listener =
                mOnImageGraphicsArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onImageGraphicsArrived(dataManSystem,
                        resultId, imageGraphics);
            }
        });
    }

    /**
     * Training results, like code-quality data, arrive as XML strings without a resultId.
     */
    void raiseTrainingResultArrivedEvent(final DataManSystem dataManSystem,
                                          final String xmlTrainingResult) {
        final DataManSystem.OnTrainingResultArrivedListener listener =
                mOnTrainingResultArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTrainingResultArrived(dataManSystem,
                        xmlTrainingResult);
            }
        });
    }

    void raiseCodeQualityDataArrivedEvent(final DataManSystem dataManSystem,
                                           final String xmlCodeQualityData) {
        final DataManSystem.OnCodeQualityDataArrivedListener listener =
                mOnCodeQualityDataArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCodeQualityDataArrived(dataManSystem,
                        xmlCodeQualityData);
            }
        });
    }

    /**
     * Status events are XML strings forwarded without inspection. The listener receives each one
     * raised while it is set.
     */
    void raiseStatusEventArrivedEvent(final DataManSystem dataManSystem,
                                       final String xmlStatusEvent) {
        final DataManSystem.OnStatusEventArrivedListener listener = mOnStatusEventArrivedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatusEventArrived(dataManSystem,
                        xmlStatusEvent);
            }
        });
    }

    /**
     * The online, offline and heartbeat-missed events carry only the system reference.
     */
    void raiseSystemWentOnlineEvent(final DataManSystem dataManSystem) {
        final DataManSystem.OnSystemWentOnlineListener listener = mOnSystemWentOnlineListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSystemWentOnline(dataManSystem);
            }
        });
    }

    /**
     * Offline has its own slot, separate from disconnected, so raising one never notifies the
     * other's listener.
     */
    void raiseSystemWentOfflineEvent(final DataManSystem dataManSystem) {
        final DataManSystem.OnSystemWentOfflineListener listener = mOnSystemWentOfflineListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSystemWentOffline(dataManSystem);
            }
        });
    }

    /**
     * Each call posts one callback, so repeated misses are reported one by one and never merged.
     */
    void raiseHeartbeatResponseMissedEvent(final DataManSystem dataManSystem) {
        final DataManSystem.OnHeartbeatResponseMissedListener listener =
                mOnHeartbeatResponseMissedListener;
        if (null == listener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onHeartbeatResponseMissed(dataManSystem);
            }
        });
    }

}

package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.os.Handler;

class EventDispatcher {
    private Handler mHandler;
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

    EventDispatcher(Handler handler) {
        mHandler = handler;
    }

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

    void setOnHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener
                                                      _onHeartbeatResponseMissedListener) {
        mOnHeartbeatResponseMissedListener = _onHeartbeatResponseMissedListener;
    }

    void raiseConnectedEvent(final DataManSystem dataManSystem) {
        if (null == mOnConnectedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnConnectedListener.onConnected(dataManSystem);
            }
        });
    }

    void raiseConnectionErrorEvent(final DataManSystem dataManSystem, final Exception exception) {
        if (null == mOnConnectionErrorListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnConnectionErrorListener.onConnectionError(dataManSystem, exception);
            }
        });
    }

    void raiseDisconnectedEvent(final DataManSystem dataManSystem) {
        if (null == mOnDisconnectedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnDisconnectedListener.onDisconnected(dataManSystem);
            }
        });
    }

    void raiseBinaryDataTransferProgressEvent(final DataManSystem dataManSystem,
                                               final TransferDirection direction,
                                               final int totalDataSize,
                                               final int bytesTransferred) {
        if (null == mOnBinaryDataTransferProgressListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnBinaryDataTransferProgressListener.onBinaryDataTransferProgress(dataManSystem,
                        direction, totalDataSize, bytesTransferred);
            }
        });
    }

    void raiseOffProtocolByteReceivedEvent(final DataManSystem dataManSystem,
                                                final byte receivedByte) {
        if (null == mOnOffProtocolByteReceivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnOffProtocolByteReceivedListener.onOffProtocolByteReceived(dataManSystem,
                        receivedByte);
            }
        });
    }

    void raiseReadStringArrivedEvent(final DataManSystem dataManSystem,
                                      final int resultId,
                                      final String readString) {
        if (null == mOnReadStringArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnReadStringArrivedListener.onReadStringArrived(
                        dataManSystem, resultId, readString);
            }
        });
    }

    void raiseXmlResultArrivedEvent(final DataManSystem dataManSystem,
                                     final int resultId,
                                     final String xmlResult) {
        if (null == mOnXmlResultArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnXmlResultArrivedListener.onXmlResultArrived(dataManSystem, resultId, xmlResult);
            }
        });
    }

    void raiseXmlStatisticsArrivedEvent(final DataManSystem dataManSystem,
                                         final String xmlStatistics) {
        if (null == mOnXmlStatisticsArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnXmlStatisticsArrivedListener.onXmlStatisticsArrived(
                        dataManSystem, xmlStatistics);
            }
        });
    }

    void raiseImageArrivedEvent(final DataManSystem dataManSystem,
                                 final int resultId,
                                 final Bitmap image) {
        if (null == mOnImageArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnImageArrivedListener.onImageArrived(dataManSystem, resultId, image);
            }
        });
    }

    void raiseImageGraphicsArrivedEvent(final DataManSystem dataManSystem,
                                         final int resultId,
                                         final String imageGraphics) {
        if (null == mOnImageGraphicsArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnImageGraphicsArrivedListener.onImageGraphicsArrived(dataManSystem,
                        resultId, imageGraphics);
            }
        });
    }

    void raiseTrainingResultArrivedEvent(final DataManSystem dataManSystem,
                                          final String xmlTrainingResult) {
        if (null == mOnTrainingResultArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnTrainingResultArrivedListener.onTrainingResultArrived(dataManSystem,
                        xmlTrainingResult);
            }
        });
    }

    void raiseCodeQualityDataArrivedEvent(final DataManSystem dataManSystem,
                                           final String xmlCodeQualityData) {
        if (null == mOnCodeQualityDataArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnCodeQualityDataArrivedListener.onCodeQualityDataArrived(dataManSystem,
                        xmlCodeQualityData);
            }
        });
    }

    void raiseStatusEventArrivedEvent(final DataManSystem dataManSystem,
                                       final String xmlStatusEvent) {
        if (null == mOnStatusEventArrivedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnStatusEventArrivedListener.onStatusEventArrived(dataManSystem,
                        xmlStatusEvent);
            }
        });
    }

    void raiseSystemWentOnlineEvent(final DataManSystem dataManSystem) {
        if (null == mOnSystemWentOnlineListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnSystemWentOnlineListener.onSystemWentOnline(dataManSystem);
            }
        });
    }

    void raiseSystemWentOfflineEvent(final DataManSystem dataManSystem) {
        if (null == mOnSystemWentOfflineListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnSystemWentOfflineListener.onSystemWentOffline(dataManSystem);
            }
        });
    }

    void raiseHeartbeatResponseMissedEvent(final DataManSystem dataManSystem) {
        if (null == mOnHeartbeatResponseMissedListener) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnHeartbeatResponseMissedListener.onHeartbeatResponseMissed(dataManSystem);
            }
        });
    }

}

// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: voice calls. A call to a conference
// number is put through at once (proceeding, alerting, answered) and carries no sound.
package com.yuntongxun.ecsdk;

public class ECVoIPCallManager {

    public enum CallType { VOICE }

    public enum ECCallState { ECCALL_PROCEEDING, ECCALL_ALERTING, ECCALL_ANSWERED, ECCALL_FAILED, ECCALL_RELEASED }

    public static class VoIPCall {
        public String callId;
        public ECCallState callState;
        /** 200 for a normal event. */
        public int reason;
    }

    public interface OnVoIPListener {
        void onCallEvents(VoIPCall voipCall);

        void onVideoRatioChanged(VideoRatio videoRatio);

        void onMediaDestinationChanged(VoipMediaChangedInfo info);

        void onSwitchCallMediaTypeRequest(String callId, CallType callType);

        void onSwitchCallMediaTypeResponse(String callId, CallType callType);

        void onDtmfReceived(String callId, char dtmf);
    }

    private OnVoIPListener listener;
    private int lastId;

    public void setOnVoIPCallListener(OnVoIPListener listener) {
        this.listener = listener;
    }

    public String makeCall(CallType type, String number) {
        String callId = "call" + ++lastId;
        event(callId, ECCallState.ECCALL_PROCEEDING);
        event(callId, ECCallState.ECCALL_ALERTING);
        event(callId, ECCallState.ECCALL_ANSWERED);
        return callId;
    }

    public void releaseCall(String callId) {
        event(callId, ECCallState.ECCALL_RELEASED);
    }

    /** Told to the listener set when the event comes. */
    private void event(final String callId, final ECCallState state) {
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    VoIPCall call = new VoIPCall();
                    call.callId = callId;
                    call.callState = state;
                    call.reason = 200;
                    listener.onCallEvents(call);
                }
            }
        });
    }
}

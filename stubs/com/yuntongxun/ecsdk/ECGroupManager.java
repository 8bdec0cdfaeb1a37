// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: the IM groups, kept in this process.
// Members join, quit and are removed; each change is noticed to the device. Error codes as the SDK's:
// 590010 no such group or member, 590017 already a member.
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.im.ECGroupNoticeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECGroupManager {

    public enum ESpeakStatus { ENABLE_SPEAK, PROHIBIT_SPEAK }

    public interface OnCreateGroupListener {
        void onCreateGroupComplete(ECError error, ECGroup group);
    }

    public interface OnJoinGroupListener {
        void onJoinGroupComplete(ECError error, String groupId);
    }

    public interface OnQuitGroupListener {
        void onQuitGroupComplete(ECError error, String groupId);
    }

    public interface OnGetGroupDetailListener {
        void onGetGroupDetailComplete(ECError error, ECGroup group);
    }

    public interface OnQueryGroupMembersListener {
        void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> members);
    }

    public interface OnDeleteGroupMembersListener {
        void onDeleteGroupMembersComplete(ECError error, String groupId, String member);
    }

    public interface OnForbidMemberSpeakStatusListener {
        void onForbidMemberSpeakStatusComplete(ECError error, String groupId, String member);
    }

    private final Map<String, ECGroup> groups = new HashMap<>();
    private final Map<String, List<ECGroupMember>> members = new HashMap<>();
    private int lastId = 80000000;

    private ECGroupMember find(String groupId, String account) {
        List<ECGroupMember> list = members.get(groupId);
        if (list != null) {
            for (ECGroupMember member : list) {
                if (member.getVoipAccount().equals(account)) {
                    return member;
                }
            }
        }
        return null;
    }

    boolean isMember(String groupId, String account) {
        return find(groupId, account) != null;
    }

    /** Removes the member (code 200) or answers 590010. */
    private int remove(String groupId, String account) {
        ECGroupMember member = find(groupId, account);
        if (member == null) {
            return 590010;
        }
        members.get(groupId).remove(member);
        notice(groupId);
        return 200;
    }

    private void notice(final String groupId) {
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                if (ECDevice.chatListener != null) {
                    ECDevice.chatListener.OnReceiveGroupNoticeMessage(new ECGroupNoticeMessage(groupId));
                }
            }
        });
    }

    /** The new group gets an id and its owner as first member (role 1). */
    public void createGroup(final ECGroup group, final OnCreateGroupListener listener) {
        group.setGroupId("g" + ++lastId);
        groups.put(group.getGroupId(), group);
        List<ECGroupMember> list = new ArrayList<>();
        list.add(new ECGroupMember(group.getOwner(), group.getOwner(), 1));
        members.put(group.getGroupId(), list);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onCreateGroupComplete(new ECError(200), group);
            }
        });
    }

    /** The device's account joins as an ordinary member (role 3), named by its call user info. */
    public void joinGroup(final String groupId, String declared, final OnJoinGroupListener listener) {
        final int code;
        if (!groups.containsKey(groupId) || ECDevice.account == null) {
            code = 590010;
        } else if (isMember(groupId, ECDevice.account)) {
            code = 590017;
        } else {
            VoIPCallUserInfo user = ECDevice.getECVoIPSetupManager().userInfo;
            members.get(groupId).add(new ECGroupMember(ECDevice.account, user == null ? ECDevice.account : user.getNickName(), 3));
            notice(groupId);
            code = 200;
        }
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onJoinGroupComplete(new ECError(code), groupId);
            }
        });
    }

    public void quitGroup(final String groupId, final OnQuitGroupListener listener) {
        final int code = remove(groupId, ECDevice.account);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onQuitGroupComplete(new ECError(code), groupId);
            }
        });
    }

    public void getGroupDetail(final String groupId, final OnGetGroupDetailListener listener) {
        final ECGroup group = groups.get(groupId);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetGroupDetailComplete(new ECError(group == null ? 590010 : 200), group);
            }
        });
    }

    public void queryGroupMembers(String groupId, final OnQueryGroupMembersListener listener) {
        final List<ECGroupMember> list = members.get(groupId);
        final List<ECGroupMember> copy = list == null ? null : new ArrayList<>(list);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryGroupMembersComplete(new ECError(copy == null ? 590010 : 200), copy);
            }
        });
    }

    public void deleteGroupMember(final String groupId, final String member, final OnDeleteGroupMembersListener listener) {
        final int code = remove(groupId, member);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeleteGroupMembersComplete(new ECError(code), groupId, member);
            }
        });
    }

    /** Lets the member speak in the group's conference or not (there is no sound here to let through). */
    public void forbidMemberSpeakStatus(final String groupId, final String member, ESpeakStatus status,
            final OnForbidMemberSpeakStatusListener listener) {
        final int code = isMember(groupId, member) ? 200 : 590010;
        if (listener != null) {
            ECDevice.post(new Runnable() {
                @Override
                public void run() {
                    listener.onForbidMemberSpeakStatusComplete(new ECError(code), groupId, member);
                }
            });
        }
    }
}

package com.cn21.android.cloudaddressbook.model;

/**
 * 删除群组成员列表中的一个成员，与添加列表中的联系人字段相同
 */
public class RemoveGroupMemberBean extends AddGroupMemberBean {
}

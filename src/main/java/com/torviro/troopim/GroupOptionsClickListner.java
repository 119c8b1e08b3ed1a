/*
 * Callbacks for actions on a group member, each taking a user id, plus two status callbacks that
 * take no arguments.
 */
package com.torviro.troopim;

public interface GroupOptionsClickListner {

    void removeUser(String userid);

    void makeAsAdmin(String userid, boolean isAdmin);
    void makeAsModerator(String userid, boolean isModerator);

    void viewProfile(String userid);

    void chatWithUser(String userid, boolean isUserChat);

    void donotdisturb();
    void available();




}

/*
 * Shape of a user appointments response: result code, the profile user, page size, a count, and
 * the list of appointments, each nested as an inner class.
 */
package com.drameto.snack.data;

import java.util.List;

public class UserAppointmentsJSON {
    public int result_code;
    public AppointmentUser user;
    public int page_size;
    public List<Appointment> appointments;
    public int background_count;

    /**
     * Profile fields; user_exp arrives as a String here, while Appointment.user_exp is an int.
     */
    public class AppointmentUser {
        public int ate_sum;
        public String avatar;
        public int be_desire_count;
        public String nickname;
        public String user_exp;
        public int id;
        public String phone;
        public int is_friend;
        public int is_open_posts;
        public int gender;
        public int pic_sum;
    }

    /**
     * One appointment with its time, status, payment and limit fields, publisher profile and
     * invitee number.
     */
    public class Appointment {
        public int id;
        public int user_id;
        public String title;
        public long time;
        public int number;
        public int status;
        public int payment;
        public int limitation;
        public String rest_name;
        public String nickname;
        public String avatar;
        public int gender;
        public int user_exp;
        public int invitee_number;
        public String share_id;
        public int check_status;
    }
}

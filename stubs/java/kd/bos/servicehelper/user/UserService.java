// Stand-in for the Cosmic platform's kd.bos.servicehelper.user.UserService (written from this project's callers).
package kd.bos.servicehelper.user;

/** The user service a FilterBuilder is given (for current-user filter values). */
public class UserService {
}

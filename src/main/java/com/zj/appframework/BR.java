/*
 * Integer ids for bindable properties, in the form of the data-binding BR class. _all = 0 notifies
 * about all properties at once.
 */
package com.zj.appframework;

public class BR {
  public static final int _all = 0;
  public static final int bossno = 1;
  public static final int branchName = 2;
  public static final int delState = 3;
  public static final int show = 4;
  public static final int user = 5;
  public static final int userAccount = 6;
  public static final int userMobile = 7;
  public static final int userName = 8;
  public static final int userRoleName = 9;
}

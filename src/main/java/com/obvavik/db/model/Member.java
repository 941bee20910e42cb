/*
 * A persistent member record. A new one is made with create, filled in through the setters, then
 * stored with insert, which hands it to Database.insert. Callers should use the instance insert
 * returns from then on.
 */
package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.util.Date;

/**
 * A member: a person who can log in (table members).
 */
public class Member {

  private long id;
  private String username;
  private String email;
  private String firstName;
  private String surname;
  // The salted hash of the password
  private String password;
  // Flags, one character each
  private String submitPref;
  private Date created;
  private Date activated;

  // A new instance, not yet stored
  public static Member create(Database db) {
    // The Database argument is not used; the instance exists only in memory until insert.
    return new Member();
  }

  // Stores this new instance; returns the persistent one
  public Member insert(Database db) throws DatabaseException {
    return db.insert(this);
  }

  public long getId() {
    return id;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getSurname() {
    return surname;
  }

  public void setSurname(String surname) {
    this.surname = surname;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    // Takes the value as it is to be stored; this setter does no hashing.
    this.password = password;
  }

  public String getSubmitPref() {
    return submitPref;
  }

  public void setSubmitPref(String submitPref) {
    // Flags.add can append one flag character without duplicating it.
    this.submitPref = submitPref;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public Date getActivated() {
    return activated;
  }

  public void setActivated(Date activated) {
    this.activated = activated;
  }
}

/*
 * Carries one user's account data as a serializable value object: identity, login, password and
 * its hash, names, contact details, account dates and status, last login success and failure times
 * and IPs, roles, groups, profile, ribbon, images and extensions. Each field has only a plain
 * getter and setter that store or return the reference as given, with no checks, defaults or
 * derived values. Fields can therefore be filled in any order and any of them may stay unset.
 * Object fields start as null, and the primitive user_id and user_status start at 0.
 */
package com.brireria.common.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class UserDTO implements Serializable {

    /**
     * Fixed version for Java serialization; changing it makes instances serialized under 1L fail
     * to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Last time when user logged in successfully.
     */
    private Date login_succesfull;
    /**
     * Last time when user failed to log in.
     */
    private Date login_failed;

    /**
     * User's primary key.
     */
    private long user_id;

    /**
     * User's login.
     */
    private String user_login;

    /**
     * User's password.
     */
    private String user_pass;

    /**
     * User's surname.
     */
    private String last_name;

    /**
     * User's name.
     */
    private String first_name;

    /**
     * Indicates if user's account is expired.
     */
    private Boolean user_accExp;

    /**
     * User's phone number.
     */
    private String user_phone;

    /**
     * User's e-mail.
     */
    private String user_email;

    /**
     * Date of user's account creation.
     */
    private Date creation_date;

    /**
     * Date of user's account last modification.
     */
    private Date modification_date;

    /**
     * Date when user's account becomes expired.
     */
    private Date user_accExpiration;

    /**
     * User's current status.
     */
    private int user_status;

    /**
     * Flag that indicates if user has external account.
     */
    private Boolean is_external;

    /**
     * User's office address.
     */
    private String office_addres;

    /**
     * User's IM numbers etc.
     */
    private String user_im;

    /**
     * Current user's roles in system.
     */
    private Set<RoleDTO> roles;

    /**
     * User's group membership.
     */
    private Set<UserGroupDTO> groups;

    /**
     * Kept independent of groups: setting either set leaves the other unchanged, so a group may
     * sit in both.
     */
    private Set<UserGroupDTO> groupsToDelete;
    /**
     * User's profile.
     */
    private ProfileDTO profile;

    /**
     * User's ribbon.
     */
    private RibbonDTO ribbon;

    /**
     * Stored independently of user_pass; neither setter computes or updates the other.
     */
    private String user_passHash;

    // IP from which the user last logged in successfully
    private String login_successful_ip;

    /**
     * Held apart from login_failed; setting one leaves the other unchanged, so the time and IP can
     * disagree.
     */
    private String login_failed_ip;

    /**
     * The setter and getter pass the same array object through, so writing into a returned array
     * changes this object's photo too.
     */
    private byte[] imagePhoto;

    private byte[] imageAvatar;

    /**
     * Typed as Collection rather than Set, so unlike roles and groups the type allows duplicate
     * entries.
     */
    private Collection<UserExtensionDTO> extensions;

	/**
	 * Wrapper type, so an unset count is null rather than 0; unboxing it to int before it is set
	 * throws NullPointerException.
	 */
	private Integer failed_logins_count;
	private Date first_failed_loginTime;
	/**
	 * Nullable Boolean like user_accExp and is_external, so null, true and false are three
	 * distinct states.
	 */
	private Boolean JMS_remote_update;
	private Date lastPasswordChange;
	/**
	 * Stored as given; the setter neither compares it with user_pass nor updates
	 * lastPasswordChange.
	 */
	private String previousPassword;

    public Collection<UserExtensionDTO> getExtensions() {
            return extensions;
    }

    public void setExtensions(Collection<UserExtensionDTO> extensions) {
            this.extensions = extensions;
    }

    public byte[] getImageAvatar() {
            return imageAvatar;
    }

    public void setImageAvatar(byte[] imageAvatar) {
            this.imageAvatar = imageAvatar;
    }

    public byte[] getImagePhoto() {
            return imagePhoto;
    }

    public void setImagePhoto(byte[] imagePhoto) {
            this.imagePhoto = imagePhoto;
    }

    public Date getLogin_succesfull() {
            return login_succesfull;
    }

    public void setLogin_succesfull(Date login_succesfull) {
            this.login_succesfull = login_succesfull;
    }

    public Date getLogin_failed() {
            return login_failed;
    }

    public void setLogin_failed(Date login_failed) {
            this.login_failed = login_failed;
    }

    public String getLogin_successful_ip() {
            return login_successful_ip;
    }

    public void setLogin_successful_ip(String login_successful_ip) {
            this.login_successful_ip = login_successful_ip;
    }

    public String getLogin_failed_ip() {
            return login_failed_ip;
    }

    public void setLogin_failed_ip(String login_failed_ip) {
            this.login_failed_ip = login_failed_ip;
    }

    public String getUser_passHash() {
            return user_passHash;
    }

    public void setUser_passHash(String user_passHash) {
            this.user_passHash = user_passHash;
    }

    public Set<RoleDTO> getRoles() {
            return roles;
    }

    public void setRoles(Set<RoleDTO> roles) {
            this.roles = roles;
    }

    public String getUser_im() {
            return user_im;
    }

    public void setUser_im(String user_im) {
            this.user_im = user_im;
    }

    /**
     * Primitive long, so an id that was never set reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    public long getUser_id() {
            return user_id;
    }

    public void setUser_id(long user_id) {
            this.user_id = user_id;
    }

    public String getUser_login() {
            return user_login;
    }

    public void setUser_login(String user_login) {
            this.user_login = user_login;
    }

    public String getUser_pass() {
            return user_pass;
    }

    public void setUser_pass(String user_pass) {
            this.user_pass = user_pass;
    }

    public String getLast_name() {
            return last_name;
    }

    public void setLast_name(String last_name) {
            this.last_name = last_name;
    }

    public String getFirst_name() {
            return first_name;
    }

    public void setFirst_name(String first_name) {
            this.first_name = first_name;
    }

    /**
     * Returns null until set; assigning that result to a boolean throws NullPointerException.
     */
    public Boolean getUser_accExp() {
            return user_accExp;
    }

    public void setUser_accExp(Boolean user_accExp) {
            this.user_accExp = user_accExp;
    }

    public String getUser_phone() {
            return user_phone;
    }

    public void setUser_phone(String user_phone) {
            this.user_phone = user_phone;
    }

    public String getUser_email() {
            return user_email;
    }

    public void setUser_email(String user_email) {
            this.user_email = user_email;
    }

    public Date getCreation_date() {
            return creation_date;
    }

    public void setCreation_date(Date creation_date) {
            this.creation_date = creation_date;
    }

    public Date getModification_date() {
            return modification_date;
    }

    public void setModification_date(Date modification_date) {
            this.modification_date = modification_date;
    }

    public Date getUser_accExpiration() {
            return user_accExpiration;
    }

    public void setUser_accExpiration(Date user_accExpiration) {
            this.user_accExpiration = user_accExpiration;
    }

    /**
     * Primitive int, so a status that was never set reads as 0.
     */
    public int getUser_status() {
            return user_status;
    }

    public void setUser_status(int user_status) {
            this.user_status = user_status;
    }

    public Boolean getIs_external() {
            return is_external;
    }

    public void setIs_external(Boolean is_external) {
            this.is_external = is_external;
    }

    public String getOffice_addres() {
            return office_addres;
    }

    public void setOffice_addres(String office_addres) {
            this.office_addres = office_addres;
    }

	public ProfileDTO getProfile() {
		return profile;
	}

	public void setProfile(ProfileDTO profile) {
		this.profile = profile;
	}

	public RibbonDTO getRibbon() {
		return ribbon;
	}

	public void setRibbon(RibbonDTO ribbon) {
		this.ribbon = ribbon;
	}

	/**
	 * Returns the stored set itself, so adding to or removing from it changes this DTO's groups.
	 */
	public Set<UserGroupDTO> getGroups() {
		return groups;
	}

	public void setGroups(Set<UserGroupDTO> groups) {
		this.groups = groups;
	}

	public Set<UserGroupDTO> getGroupsToDelete() {
		return groupsToDelete;
	}

	/**
	 * Writes only the count; first_failed_loginTime is set separately, so the two are not kept in
	 * step.
	 */
	public void setFailed_logins_count(Integer failed_logins_count) {
		this.failed_logins_count = failed_logins_count;
	}

	public void setFirst_failed_loginTime(Date first_failed_loginTime) {
		this.first_failed_loginTime = first_failed_loginTime;
	}

	public void setGroupsToDelete(Set<UserGroupDTO> groupsToDelete) {
		this.groupsToDelete = groupsToDelete;
	}

	public Integer getFailed_logins_count() {
		return failed_logins_count;
	}

	public Date getFirst_failed_loginTime() {
		return first_failed_loginTime;
	}

	/**
	 * @return the JMS_remote_update
	 */
	public Boolean getJMS_remote_update() {
		return JMS_remote_update;
	}

	/**
	 * @param jMSRemoteUpdate the JMS_remote_update to set
	 */
	public void setJMS_remote_update(Boolean jMSRemoteUpdate) {
		// The parameter's different name keeps it from shadowing the field, so no this qualifier
		// is needed.
		JMS_remote_update = jMSRemoteUpdate;
	}

	public Date getLastPasswordChange() {
		return lastPasswordChange;
	}

	public void setLastPasswordChange(Date lastPasswordChange) {
		this.lastPasswordChange = lastPasswordChange;
	}

	public String getPreviousPassword() {
		return previousPassword;
	}

	/**
	 * Stores the value alone, leaving user_pass and lastPasswordChange as they are.
	 */
	public void setPreviousPassword(String previousPassword) {
		this.previousPassword = previousPassword;
	}

}

package com.drasalin.elock.main.data.bean;

/**
 * The account fields last used on this phone (area code without "+", phone, e-mail); they fill in
 * the login screens.
 */
public class App {
    private String area;
    private String phone;
    private String email;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Area code used while none is saved.
     */
    public String getDefaultArea() {
        // Returned in the same form as a saved area, digits without "+", so callers treat both
        // alike.
        return "86";
    }
}

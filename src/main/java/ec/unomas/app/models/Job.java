/*
 * Holds one job posting of a business: applicants, cargo, cantidad, description, salary, creation
 * time, an active flag, and an employee given both as an object and as an id. Nothing links the
 * employee object to employee_id, so setting one leaves the other as it was.
 */
package ec.unomas.app.models;

import java.util.List;

public class Job {

    /**
     * applicants is null until setApplicants is called; getApplicants then returns that same list
     * reference.
     */
    private List<Applicant> applicants;
    private Business biz;
    /**
     * cantidad is an int defaulting to 0 and is not checked against the size of the applicants
     * list.
     */
    private int cantidad;
    private String cargo;
    private String description;
    private String id;
    private boolean is_active;
    private double salary;
    private String created_at;
    private Employee employee;
    private String employee_id;

    public List<Applicant> getApplicants() {
        return applicants;
    }

    public void setApplicants(List<Applicant> applicants) {
        this.applicants = applicants;
    }

    public Business getBiz() {
        return biz;
    }

    public void setBiz(Business biz) {
        this.biz = biz;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns false for a new Job until setIsActive(true) is called.
     */
    public boolean getIsActive() {
        return is_active;
    }

    public void setIsActive(boolean is_active) {
        this.is_active = is_active;
    }

    public double getSalary() {
        return salary;
    }

    public void setSalary(double salary) {
        this.salary = salary;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public void setEmployeeId(String employee_id) {
        this.employee_id = employee_id;
    }
}

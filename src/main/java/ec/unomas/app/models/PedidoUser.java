/*
 * Links an Employee to a receives flag, which is false until setReceives(true) is called.
 */
package ec.unomas.app.models;

public class PedidoUser {
    /**
     * employee is null until set.
     */
    private Employee employee;
    private boolean receives;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean isReceives() {
        return receives;
    }

    public void setReceives(boolean receives) {
        this.receives = receives;
    }

}

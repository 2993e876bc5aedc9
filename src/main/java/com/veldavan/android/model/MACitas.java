package com.veldavan.android.model;

/**
 * One report row of the appointments, symptoms, relations and others lists: a date and a
 * description, both as the server sent them.
 */
public class MACitas {

    /**
     * Both fields are null until their setters run; the adapter passes them to setText as they
     * are.
     */
    private String fecha;
    private String descripcion;

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getdescripcion() {
        return descripcion;
    }

    public void setdescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}

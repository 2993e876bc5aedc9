package com.veldavan.android.model;

/**
 * One report row of the cycles list: the cycle's start date, its length, the period's length and
 * notes, all as the server sent them.
 */
public class MAGeneral {

    private String fecha;
    /**
     * The lengths are kept as text, so rows show them exactly as received; nothing here parses or
     * checks them.
     */
    private String duracion;
    private String periodo;
    private String observaciones;

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getDuracion() {
        return duracion;
    }

    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }

    public String getPeriodo() {
        return periodo;
    }

    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}

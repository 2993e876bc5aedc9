/*
 * Gives each event kind a fixed integer code, a display name, a drawable resource and an
 * editability flag. getType is the one place codes are assigned. validType, withType, nameForType
 * and imageResourceFortype all compare against it, so changing a code there carries through to
 * them. Codes do not follow declaration order: FINPERIODO is 10, SANGRADO is 9, and no constant
 * has 8.
 */
package com.veldavan.android.model;

import com.veldavan.android.R;

public enum MAEventType {
	/**
	 * Reordering these constants leaves their codes unchanged, because the codes come from
	 * getType, not the ordinal.
	 */
	NONE,MENSTRUACION , PROXIMO_CICLO, OVULACION, GINECOLOGO,  OTRO, SANGRADO, RELACIONES, FINPERIODO, DOLORES;
	
	/**
	 * Example: OVULACION fails the first two tests and returns 3, and withType(3) gives OVULACION
	 * back.
	 */
	public int getType() {
		// Starts at 9; NONE, which no earlier branch matches, gets 0 from the last one.
		int ret = 9;
		if( this ==  MAEventType.MENSTRUACION ) {
			ret = 1;
		}else if( this == MAEventType.FINPERIODO){
			ret = 10;
		}
		else if( this == MAEventType.OVULACION ) {
			ret = 3;
		}
		else if( this == MAEventType.PROXIMO_CICLO ) {
			ret = 2;
		}
		else if( this == MAEventType.GINECOLOGO ) {
			ret = 4;
		}
		else if( this == MAEventType.OTRO ) {
			ret = 5;
		}
		else if( this == MAEventType.SANGRADO ) {
			// This matches the starting value. Without this branch SANGRADO would still keep 9,
			// because the final branch skips it.
			ret = 9;
		}
		else if( this== MAEventType.DOLORES) {
			ret = 6;
		}
		else if( this == MAEventType.RELACIONES) {
			ret = 7;
		}else if( this != MAEventType.SANGRADO) {
			ret = 0;
		}
		return ret;
	}

	public static boolean validType(int type){
		// NONE is not listed, so its code 0 is not valid.
		return type == MENSTRUACION.getType()
				|| type == FINPERIODO.getType()
				|| type == OVULACION.getType()
				|| type == PROXIMO_CICLO.getType()
				|| type == GINECOLOGO.getType()
				|| type == OTRO.getType()
				|| type == SANGRADO.getType()
				|| type == DOLORES.getType()
				|| type == RELACIONES.getType()
				;
	}

	public static MAEventType withType(int type) {
		// The inverse of getType: each code maps back to its own constant, unknown codes to NONE.
		return type == MENSTRUACION.getType() ? MENSTRUACION :
			type == FINPERIODO.getType() ? MAEventType.FINPERIODO :
				type == OVULACION.getType() ? OVULACION:
					type == PROXIMO_CICLO.getType() ? PROXIMO_CICLO :
						type == GINECOLOGO.getType() ? GINECOLOGO :
							type == OTRO.getType() ? OTRO :
								type == SANGRADO.getType() ? SANGRADO:
									type == DOLORES.getType() ? DOLORES:
										type == RELACIONES.getType() ? RELACIONES : 
											NONE ;
	}
	public static String nameForType(int type){
		// Unknown codes, and NONE's 0, give an empty name.
		return type == MENSTRUACION.getType() ? "Cycle Start" :
			type == FINPERIODO.getType() ? "End of period" :
				type == OVULACION.getType() ? "Ovulation":
					type == PROXIMO_CICLO.getType() ? "Cycle Prediction" :
						type == GINECOLOGO.getType() ? "Doctor's appointment" :
							type == OTRO.getType() ? "Other reminders" :
								type == SANGRADO.getType() ? "Period days":
									type == DOLORES.getType() ? "Symptoms/Pain" :
										type == RELACIONES.getType() ? "Sexual intercourse" : 
											"" ;
	}
	public static int imageResourceFortype(int type) {
		// Every path overwrites this default, so unknown codes, including NONE's 0, return 0
		// rather than otro_icon.
		int img = R.drawable.otro_icon;
		if( type ==  MAEventType.MENSTRUACION.getType() ) {
			img = R.drawable.menstruacion;
		}else if(  type ==  MAEventType.FINPERIODO.getType() ) {
			img = R.drawable.menstruacion_disable;
		} 
		else if(type ==  MAEventType.OVULACION.getType() ) {
			img = R.drawable.ovulacion;
		} 
		else if( type ==  MAEventType.PROXIMO_CICLO.getType() ) {
			img = R.drawable.proximociclo;
		}
		else if( type ==  MAEventType.GINECOLOGO.getType() ) {
			img = R.drawable.citaginecologica;
		}
		else if( type ==  MAEventType.SANGRADO.getType() ) {
			// SANGRADO and OTRO share the same icon.
			img = R.drawable.otro_icon;
		}
		else if( type ==  MAEventType.OTRO.getType() ) {
			img = R.drawable.otro_icon;
		}
		else if( type ==  MAEventType.DOLORES.getType() ) {
			img = R.drawable.dolores;
		}
		else if( type ==  MAEventType.RELACIONES.getType()) {
			img = R.drawable.relaciones;
		}
		else {
			img = 0;
		}
		return img;
	}
	public boolean isEditableEvent(){
		// Only NONE, PROXIMO_CICLO, OVULACION and SANGRADO are not editable.
		return ( this == MENSTRUACION || this == GINECOLOGO
					|| this == OTRO || this == DOLORES 
					|| this == RELACIONES || this == FINPERIODO);
	}

}

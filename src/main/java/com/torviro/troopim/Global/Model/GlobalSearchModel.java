/*
 * Carries one search result as public fields: an id, name and designation plus flattened location,
 * designation, unit and department attributes; it is Serializable and has no accessors or checks.
 */
package com.torviro.troopim.Global.Model;

import java.io.Serializable;

public class GlobalSearchModel implements Serializable {
    public int id;
    public String name;
    public String designation;
    public int locationId;
    public String locationLabel;
    public String locationAddress;
    public String locationCity;
    public String locationState;
    public String locationCountry;
    public int locationCompanyId;
    public int designationId;
    public String designationDepartment;
    public int designationDepartmentId;
    public String designationCreatedat;
    public int designationStatus;

    public int unitId;
    public String unitName;
    public int departmentId;
    public String departmentName;

}

/*
 * Adds jobs to a document with a "schedule" root and turns calculation jobs into plain jobs. A
 * calculation job has the fixed id "master.build" and children naming the calculation and the
 * "_default" deployment space. A plain job carries its own id and cron. Both add methods first
 * look for a matching job and return without change when one exists: calculation jobs by their
 * trimmed calculation text, plain jobs by id. convertCalculationToJob finds every matching
 * calculation job, replaces its id and strips both children. Each change calls setDirty.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;
import com.cydevia.alm.install.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScheduleEditor extends AbstractXMLEditor
{
	private static final String SCHEDULE = "schedule";
	private static final String JOB = "job";
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String CRON_EXPRESSION = "cronExpression";
	private static final String SCOPE = "scope";
	private static final String CALCULATION_DESCRIPTOR_NAME = "calculationDescriptorName";
	private static final String LOCAL_DEPLOYMENT_SPACE_NAME = "localDeploymentSpaceName";
	private static final String SCOPE_SYSTEM = "system";

	public ScheduleEditor()
	{
		super(SCHEDULE);
	}

	/**
	 * Duplicates are found by calculation text only, so an existing job's name and cron are not
	 * compared or updated.
	 */
	public void addCalculation(String name, String calculation, String cron) throws Exception
	{
		if (!getCalculationJobs(calculation).isEmpty())
		{
			return;
		}

        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();

        Element jobEl = DOMHelper.createChildElement(rootEl, JOB);
        jobEl.setAttribute(NAME, name);
        // Every calculation job shares this id. They are told apart by their
        // calculationDescriptorName child, which is why the duplicate check uses
        // getCalculationJobs rather than getJobs.
        jobEl.setAttribute(ID, "master.build");
        // An empty cron leaves out the cronExpression attribute, unlike addJob, which always sets
        // it.
        if (!Utils.empty(cron))
        {
        	jobEl.setAttribute(CRON_EXPRESSION, cron);
        }
        jobEl.setAttribute(SCOPE, SCOPE_SYSTEM);

        Element calcEl = DOMHelper.createChildElement(jobEl, CALCULATION_DESCRIPTOR_NAME);
        calcEl.appendChild(calcEl.getOwnerDocument().createTextNode(calculation));

        Element spaceEl = DOMHelper.createChildElement(jobEl, LOCAL_DEPLOYMENT_SPACE_NAME);
        spaceEl.appendChild(spaceEl.getOwnerDocument().createTextNode("_default"));

        setDirty();
	}

	public void addJob(String name, String id, String cron) throws Exception
	{
		// Any existing job with the same id blocks the add, whatever its name or cron.
		if (!getJobs(id).isEmpty())
		{
			return;
		}

        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();

        Element jobEl = DOMHelper.createChildElement(rootEl, JOB);
        jobEl.setAttribute(NAME, name);
        jobEl.setAttribute(ID, id);
        jobEl.setAttribute(CRON_EXPRESSION, cron);
        jobEl.setAttribute(SCOPE, SCOPE_SYSTEM);

        setDirty();
	}

	private List<Element> getCalculationJobs(String calculation) throws Exception
	{
		List<Element> result = new ArrayList<Element>();
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> jobEls = DOMHelper.getContainedElements(rootEl, JOB);

        Iterator<Element> it = jobEls.iterator();
        while (it.hasNext())
        {
        	Element jobEl = it.next();
        	Element calcEl = DOMHelper.getContainedElement(jobEl, CALCULATION_DESCRIPTOR_NAME);
        	if (calcEl != null)
        	{
            	// Trimmed before comparing, so the text " foo " matches the calculation "foo".
            	// Jobs without this child are skipped.
            	String calc = DOMHelper.getContainedText(calcEl).trim();
            	if (calculation.equals(calc))
            	{
            		result.add(jobEl);
            	}
        	}
		}

        return result;
	}

	private List<Element> getJobs(String id) throws Exception
	{
		List<Element> result = new ArrayList<Element>();
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> jobEls = DOMHelper.getContainedElements(rootEl, JOB);

        Iterator<Element> it = jobEls.iterator();
        while (it.hasNext())
        {
        	Element jobEl = it.next();
        	String jobId = DOMHelper.getAttributeValue(jobEl, ID);
        	// The id must match exactly, including case.
        	if (id.equals(jobId))
        	{
    			result.add(jobEl);
        	}
		}

        return result;
	}

	/**
	 * Converted jobs lose their calculationDescriptorName child, so getCalculationJobs will not
	 * match them again. A repeat call finds nothing and, because setDirty sits inside the loop,
	 * leaves the document unmarked.
	 */
	public void convertCalculationToJob(String calculation, String job) throws Exception
	{
        List<Element> calculationJobs = getCalculationJobs(calculation);
        Iterator<Element> iterator = calculationJobs.iterator();
        while (iterator.hasNext())
        {
        	Element jobEl = iterator.next();
    		jobEl.setAttribute(ID, job);
    		removeChildElements(jobEl, CALCULATION_DESCRIPTOR_NAME);
    		removeChildElements(jobEl, LOCAL_DEPLOYMENT_SPACE_NAME);

            setDirty();
		}
	}

	private void removeChildElements(Element parent, String name)
	{
        List<Element> elements = DOMHelper.getContainedElements(parent, name);
        DOMHelper.removeNodes(elements);
	}
}

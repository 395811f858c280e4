/*
 * Renders a month calendar as HTML through an IHTMLJsBuilder: a control row with four navigation
 * arrows and a month/year caption, a day grid, and an info bar that shows a date or a hint. After
 * rendering, the caption, grid container and info bar are found again by the ids the builder
 * returned and cached, so later navigation only rewrites their inner HTML. Arrow clicks move
 * dateToDisplay by a month or year and call create, which redraws the grid. One set of click,
 * mouseover and mouseout handlers on the grid table maps the element under the pointer back to a
 * DayCellState by row and cell index. A click on a day notifies the registered listeners.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JSCalendar extends HTMLJsContainerWidget {
  public interface CSS extends CssResource {
    String InfoBar();

    String OtherMonthWeekendDayCell();

    String DayCell();

    String ArrowCell();

    String ControlsTable();

    String InfoCell();

    String OtherMonthDayCell();

    String TodayCell();

    String Container();

    String WeekendDayCell();

    String Table();

    String SelectedDayCell();

    String DayHeader();

    String OverDayCell();
  }

  protected interface CssBundle extends ClientBundle {
    @Source("JSCalendar.css")
    CSS css();
  }

  private static CssBundle CSSB;

  /**
   * The bundle is created and its stylesheet injected on the first call only; later calls reuse
   * the same bundle.
   */
  public static final CSS css() {
    if (CSSB == null) {
      CSSB = GWT.create(CssBundle.class);
      CSSB.css().ensureInjected();
    }
    return CSSB.css();
  }

  /**
   * First column's weekday key, in the same 0..6 numbering as getDayString, where 0 is Sunday; 1
   * starts weeks on Monday. The header row and the grid offset both read it, so they stay aligned.
   */
  int                     weekStart            = 1;
  /**
   * The month shown in the grid; after select it can be the same object as selectedDate, which is
   * why navigation clones it before changing it.
   */
  private JSDateOnly      dateToDisplay;
  private JSDateOnly      selectedDate;

  private List<Listener>  listeners            = new ArrayList<Listener>();

  /**
   * One entry per rendered day cell in row-major order, rebuilt on every grid render, so list
   * index (row - 1) * 7 + column matches a cell's position.
   */
  private ArrayList<DayCellState> cellStates;

  private JIcon           prevYear;
  private JIcon           prevMonth;
  private JIcon           nextMonth;
  private JIcon           nextYear;

  private List<HandlerReference> prevYearReferences = new ArrayList<HandlerReference>();
  private List<HandlerReference> prevMonthReferences = new ArrayList<HandlerReference>();
  private List<HandlerReference> nextMonthReferences = new ArrayList<HandlerReference>();
  private List<HandlerReference> nextYearReferences = new ArrayList<HandlerReference>();
  /**
   * Passed to appendTable on every grid render, so each rebuilt table gets the same three handlers
   * registered in the constructor.
   */
  private List<HandlerReference> tableHandlerReferences;

  private String          tableId;
  private TableCellElement infoCell;
  private String          infoCellId;
  private String          containerId;
  private DivElement      container;
  private String          infoBarId;
  private DivElement      infoBar;
  /**
   * Set only at the end of render; the lazy element getters do no DOM lookup before it is true.
   */
  private boolean         rendered;

  /**
   * Stores the date first, then builds the arrow icons and their handlers, then registers the grid
   * handlers that renderDays attaches to each table it writes.
   */
  public JSCalendar(JSDateOnly selectedDate) {
    select(selectedDate);

    createControls();

    tableHandlerReferences = new ArrayList<HandlerReference>();

    tableHandlerReferences.add(registerEventHandler("click", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        handleDayEvent("click", (Element)target);
      }
    }, false));

    tableHandlerReferences.add(registerEventHandler("mouseover", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        handleDayEvent("mouseover", (Element)target);
      }
    }, false));

    tableHandlerReferences.add(registerEventHandler("mouseout", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        handleDayEvent("mouseout", (Element)target);
      }
    }, false));
  }

  /**
   * The date is cloned, so later changes to the caller's object do not reach the calendar. Null
   * clears the selection and shows a fresh JSDateOnly instead.
   */
  public void select(JSDateOnly selectedDate) {
    if(selectedDate != null) {
      this.selectedDate = selectedDate.myClone();
      dateToDisplay = this.selectedDate;
    }
    else {
      this.selectedDate = null;
      dateToDisplay = new JSDateOnly();
    }
    // Before render, getContainer returns null, so the new state is only stored and render draws
    // it later.
    if(getContainer() != null) {
      create(dateToDisplay);
    }
  }

  /**
   * Walks up from the event target to the grid table, collecting each element on the way. The last
   * three collected elements are taken as tbody, row and cell, so it expects the tbody that an
   * HTML parser inserts between a table and its rows.
   */
  protected void handleDayEvent(String event, Element target) {
    List<Element> nodes = new ArrayList<Element>();
    if(target == null) {
      return;
    }
    // When the target is the table itself, nodes stays empty and the later get(size - 2) throws,
    // which the catch turns into a return.
    if(!target.getId().equals(tableId)) {
      while(true) {
        nodes.add(target);
        if(target.getParentNode() == null) {
          break;
        }
        target = (Element)target.getParentNode();

        if(target.getId().equals(tableId)) {
          break;
        }
      }
    }
    try {
      // Reached when the walk ended at a node without a parent instead of at the table, so the
      // event came from outside the grid.
      if(!target.getId().equals(tableId)) {
        return;
      }
      // Second-to-last collected element is the row. If the target was the row itself, index size
      // - 3 is -1 and the lookup of the cell throws.
      TableRowElement tr = (TableRowElement)nodes.get(nodes.size() - 2);
      if(tr == null) {
        return;
      }
      // Row 0 holds the weekday headers, which have no DayCellState.
      if(tr.getRowIndex() == 0) {
        return;
      }
      TableCellElement td = (TableCellElement)nodes.get(nodes.size() - 3);
      // For example, row 2, cell 3 gives (2 - 1) * 7 + 3 = 10, the eleventh state, which is the
      // fourth day of the second week.
      DayCellState cellState = cellStates.get((tr.getRowIndex() - 1) * 7
          + td.getCellIndex());
      if("click".equals(event)) {
        // Only listeners are told; selectedDate and the grid stay as they are until someone calls
        // select.
        fireDaySelected(cellState.getDate());
        return;
      }
      if("mouseover".equals(event)) {
        td.setClassName(css().OverDayCell());
        updateInfoBar(cellState.getDate());
        return;
      }
      if("mouseout".equals(event)) {
        td.setClassName(cellState.getCssClass());
      }
    }
    catch(IndexOutOfBoundsException ex) {
      return;
    }
  }

  // ///////////////
  // Rendering
  // ///////////////

  private void renderControls(IHTMLJsBuilder builder) {
    // Each arrow cell gets its handler list, so clicks and hovers on the cell reach the handlers
    // that createControls registered.
    builder.appendTable("0", "0", css().ControlsTable(), null);
    builder.appendHTML("<tr>");
    builder.appendElementStart("td", css().ArrowCell(), null, "title=\""
        + Localization.getString("calendar.previousYear") + "\"", false,
        prevYearReferences);
    prevYear.render(builder);
    builder.appendHTML("</td>");
    builder.appendElementStart("td", css().ArrowCell(), null, "title=\""
        + Localization.getString("calendar.previousMonth") + "\"", false,
        prevMonthReferences);
    prevMonth.render(builder);
    builder.appendHTML("</td>");
    // Cleared so that getInfoCell looks up the new element by the id the builder returns next,
    // instead of returning a stale element.
    infoCell = null;
    infoCellId = builder.appendElementStart("td", css().InfoCell(), null, null,
        true, null);
    builder.appendText(getInfoCellText());
    builder.appendHTML("</td>");
    builder.appendElementStart("td", css().ArrowCell(), null, "title=\""
        + Localization.getString("calendar.nextMonth") + "\"", false,
        nextMonthReferences);
    nextMonth.render(builder);
    builder.appendHTML("</td>");
    builder.appendElementStart("td", css().ArrowCell(), null, "title=\""
        + Localization.getString("calendar.nextYear") + "\"", false,
        nextYearReferences);
    nextYear.render(builder);
    builder.appendHTML("</td>");
    builder.appendHTML("</tr>");
    builder.appendHTML("</table>");
  }

  /**
   * Registers the handlers for the four arrows. A single mouseout handler is shared by all of them
   * and puts the displayed date back into the info bar after a hover hint.
   */
  public void createControls() {
    HandlerReference mouseOutHandler = registerEventHandler("mouseout", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        updateInfoBar(dateToDisplay);
      }
    }, false);

    prevYear = new JIcon("/cydevia/ria/images/calendar/firstMonth.gif", true);
    prevYearReferences.add(registerEventHandler("click", new IJSEventHandler() {
      public void handleEvent(Event event, Node trger) {
        selectPrevYear();
      }
    }, false));
    prevYearReferences.add(registerEventHandler("mouseover", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        updateInfoBarString(Localization.getString("calendar.previousYear"));
      }
    }, false));
    prevYearReferences.add(mouseOutHandler);

    prevMonth = new JIcon("/cydevia/ria/images/calendar/prevMonth.gif", true);
    prevMonthReferences.add(registerEventHandler("click", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        selectPrevMonth();
      }
    }, false));
    prevMonthReferences.add(registerEventHandler("mouseover", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        updateInfoBarString(Localization.getString("calendar.previousMonth"));
      }
    }, false));
    prevMonthReferences.add(mouseOutHandler);

    nextMonth = new JIcon("/cydevia/ria/images/calendar/nextMonth.gif", true);
    nextMonthReferences.add(registerEventHandler("click", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        selectNextMonth();
      }
    }, false));
    nextMonthReferences.add(registerEventHandler("mouseover", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        updateInfoBarString(Localization.getString("calendar.nextMonth"));
      }
    }, false));
    nextMonthReferences.add(mouseOutHandler);

    nextYear = new JIcon("/cydevia/ria/images/calendar/lastMonth.gif", true);
    nextYearReferences.add(registerEventHandler("click", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        selectNextYear();
      }
    }, false));
    nextYearReferences.add(registerEventHandler("mouseover", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        updateInfoBarString(Localization.getString("calendar.nextYear"));
      }
    }, false));
    nextYearReferences.add(mouseOutHandler);
  }

  // ///////////////////////////
  // select
  // ///////////////////////////
  private void selectNextMonth() {
    // Cloning keeps selectedDate unchanged when dateToDisplay is the same object.
    JSDateOnly date = dateToDisplay.myClone();
    date.addMonths(1);
    create(date);
  }

  private void selectPrevMonth() {
    JSDateOnly date = dateToDisplay.myClone();
    date.addMonths(-1);
    create(date);
  }

  private void selectNextYear() {
    JSDateOnly date = dateToDisplay.myClone();
    date.addYears(1);
    create(date);
  }

  private void selectPrevYear() {
    JSDateOnly date = dateToDisplay.myClone();
    date.addYears(-1);
    create(date);
  }

  // ///////////////////
  // create day table
  // ///////////////////
  private void create(JSDateOnly newDate) {
    // Each of the three updates is skipped while its element cannot be found, so the call is
    // harmless before rendering.
    dateToDisplay = newDate;

    if(getInfoCell() != null) {
      // The text is escaped because it goes in through setInnerHTML.
      getInfoCell().setInnerHTML(HTMLBuilder.escape2(getInfoCellText()));
    }
    if(getContainer() != null) {
      HTMLBuilder builder = new HTMLBuilder();
      renderDays(builder);
      getContainer().setInnerHTML(builder.toString());
    }

    updateInfoBar(newDate);
  }

  private String getInfoCellText() {
    // getMonth is treated as 1-based here: a month value of 3 becomes key 2, the March entry.
    return getMonthString(dateToDisplay.getNormalizedDate().getMonth() - 1)
        + " " + dateToDisplay.getNormalizedDate().getYear();
  }

  /**
   * Keys 0..11 map to localized month names; any other key gives an empty string.
   */
  private String getMonthString(Integer key) {
    switch(key) {
      case 0: return Localization.getString("calendar.month.january");
      case 1: return Localization.getString("calendar.month.february");
      case 2: return Localization.getString("calendar.month.march");
      case 3: return Localization.getString("calendar.month.april");
      case 4: return Localization.getString("calendar.month.may");
      case 5: return Localization.getString("calendar.month.june");
      case 6: return Localization.getString("calendar.month.july");
      case 7: return Localization.getString("calendar.month.august");
      case 8: return Localization.getString("calendar.month.september");
      case 9: return Localization.getString("calendar.month.october");
      case 10: return Localization.getString("calendar.month.november");
      case 11: return Localization.getString("calendar.month.december");
    }
    return "";
  }

  private TableCellElement getInfoCell() {
    // The lookup needs both a finished render and registration with the parents, and it is cached
    // once found.
    if(infoCell == null && rendered && isRegisteredWithParents()) {
      infoCell = (TableCellElement)Document.get().getElementById(infoCellId);
    }
    return infoCell;
  }

  private DivElement getInfoBar() {
    if(infoBar == null && rendered && isRegisteredWithParents()) {
      infoBar = (DivElement)Document.get().getElementById(infoBarId);
    }
    return infoBar;
  }

  private void updateInfoBar(JSDate date) {
    updateInfoBarString(getInfoBarText(date));
  }

  private String getInfoBarText(JSDate date) {
    return date.getDateOnlyString();
  }

  private void updateInfoBarString(String text) {
    if(getInfoBar() != null) {
      getInfoBar().setInnerHTML(HTMLBuilder.escape2(text));
    }
  }

  private DivElement getContainer() {
    if(container == null && rendered && isRegisteredWithParents()) {
      container = (DivElement)Document.get().getElementById(containerId);
    }
    return container;
  }

  /**
   * Writes the table with its header row, then the week rows. The id is recorded for
   * handleDayEvent.
   */
  private void renderDays(IHTMLJsBuilder builder) {
    tableId = builder.appendTable("0", "0", css().Table(), null, true,
        tableHandlerReferences);
    builder.appendHTML("<tr>");
    for(int n = 0; n < 7; ++n) {
      builder.appendElementStart("td", css().DayHeader(), null, null);
      // With weekStart 1, n = 0..6 gives keys 1..6 and then 0, so the header reads Monday through
      // Sunday.
      builder.appendText(getDayString((weekStart + n) % 7));
      builder.appendHTML("</td>");
    }
    builder.appendHTML("</tr>");
    renderDays2(builder);
    builder.appendHTML("</table>");
  }

  private String getDayString(Integer key) {
    switch(key) {
      case 0: return Localization.getString("calendar.day.su");
      case 1: return Localization.getString("calendar.day.mo");
      case 2: return Localization.getString("calendar.day.tu");
      case 3: return Localization.getString("calendar.day.we");
      case 4: return Localization.getString("calendar.day.th");
      case 5: return Localization.getString("calendar.day.fr");
      case 6: return Localization.getString("calendar.day.sa");
    }
    return "";
  }

  private void renderDays2(IHTMLJsBuilder builder) {
    cellStates = new ArrayList<DayCellState>();
    // Moves back from the first of the month to the start of its week. Adding 7 keeps the operand
    // non-negative: weekday 3 with weekStart 1 gives (7 + 3 - 1) % 7 = 2 days back, and weekday 0
    // gives 6 days back.
    JSDateOnly firstDay = dateToDisplay.myClone().setFirstMonthDay();
    firstDay.addDays(-(7 + firstDay.getNormalizedDate().getWeekDay() - weekStart)
        % 7);
    JSDateOnly currentDay = firstDay.myClone();
    JSDateOnly today = JSDateOnly.parseDate(new Date());
    // Rows continue while the row's first day is in the displayed month or in the leading month of
    // firstDay. Every row is filled to 7 days, and the loop stops at the first row that starts in
    // the following month.
    while(currentDay.getNormalizedDate().getMonth() == dateToDisplay.getNormalizedDate().getMonth()
        || currentDay.getNormalizedDate().getMonth() == firstDay.getNormalizedDate().getMonth()) {
      builder.appendHTML("<tr>");
      for(int n_current_wday = 0; n_current_wday < 7; ++n_current_wday) {
        DayCellState cellState = new DayCellState(currentDay.myClone());
        cellStates.add(cellState);
        // For days of the displayed month, the order of precedence is selected, then today, then
        // weekend, then plain. Days of the neighbouring months only get the weekend or plain
        // other-month classes.
        if(currentDay.getNormalizedDate().getMonth() == dateToDisplay.getNormalizedDate().getMonth()) {
          if(currentDay.equals(selectedDate)) {
            cellState.setCssClass(css().SelectedDayCell());
          }
          else if(currentDay.equals(today)) {
            cellState.setCssClass(css().TodayCell());
          }
          else if(currentDay.getNormalizedDate().getWeekDay() == 0
              || currentDay.getNormalizedDate().getWeekDay() == 6) {
            cellState.setCssClass(css().WeekendDayCell());
          }
          else {
            cellState.setCssClass(css().DayCell());
          }
        }
        else {
          if(currentDay.getNormalizedDate().getWeekDay() == 0
              || currentDay.getNormalizedDate().getWeekDay() == 6) {
            cellState.setCssClass(css().OtherMonthWeekendDayCell());
          }
          else {
            cellState.setCssClass(css().OtherMonthDayCell());
          }
        }
        // The class stored in the state is also what mouseout restores after a hover.
        builder.appendElementStart("td", cellState.getCssClass().toString(), null, null);
        builder.appendText("" + currentDay.getNormalizedDate().getDay());
        builder.appendHTML("</td>");
        currentDay.addDays(1);
      }
      builder.appendHTML("</tr>");
    }
  }



  // ////////////////
  // listener stuff
  // ////////////////

  public void addListener(Listener listener) {
    // Listeners are called in the order they were added; adding the same one twice makes it fire
    // twice.
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public void fireDaySelected(JSDateOnly date) {
    for(Listener listener:listeners) {
      listener.daySelected(date);
    }
  }

  public interface Listener {
    void daySelected(JSDateOnly date);
  }

  /**
   * Pairs a cell's own cloned date with the CSS class chosen at render time, so hover can restore
   * the class later.
   */
  private class DayCellState {
    JSDateOnly date;
    String cssClass;

    public DayCellState(JSDateOnly date) {
      this.date = date;
    }

    public JSDateOnly getDate() {
      return date;
    }

    public void setCssClass(String cssClass) {
      this.cssClass = cssClass;
    }

    public String getCssClass() {
      return cssClass;
    }

  }

  @Override
  public Element getJDOM() {
    return null;
  }

  @Override
  public void render(IHTMLJsBuilder builder) {
    // Resets the cached container and info bar and records their new ids. The arrow icons and the
    // grid are written in the same pass.
    builder.appendElementStart("div", css().Container(), null, null);
    renderControls(builder);
    container = null;
    containerId = builder.appendElementStart("div", null, null, null, true,
        null);
    renderDays(builder);
    builder.appendHTML("</div>");
    infoBar = null;
    infoBarId = builder.appendElementStart("div", css().InfoBar(), null, null,
        true, null);
    builder.appendText(getInfoBarText(dateToDisplay));
    builder.appendHTML("</div>");
    builder.appendHTML("</div>");
    // Set last, so the lazy getters only search the DOM once all ids have been issued.
    rendered = true;
  }
}

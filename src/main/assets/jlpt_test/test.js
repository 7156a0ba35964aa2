// Shared by index.html (with explanations) and index_no_explain.html; each sets showExplain.
// The app calls: sendDataFromNative(test, pos, isContinue), getScoreOfPart(),
// getCurrentTestState(), showAnswer(). The page calls back JSInterface.loadDone(),
// JSInterface.getScoreOfPart(score) and JSInterface.getTestPart(partJson).
var test = null;
var part = null;
var partIndex = 0;

// Each answerable item: a sub-question, or a question that has its own answers.
// A question's choice is kept in uAnswer (text of the answer index), a sub-question's in userAnswer.
function items() {
    var list = [];
    var questions = (part && part.questions) || [];
    for (var i = 0; i < questions.length; i++) {
        var q = questions[i];
        if (q.subQuestions && q.subQuestions.length) {
            for (var j = 0; j < q.subQuestions.length; j++) list.push({ q: q.subQuestions[j], sub: true });
        } else if (q.answers && q.answers.length) {
            list.push({ q: q, sub: false });
        }
    }
    return list;
}

function chosen(item) {
    if (item.sub) return item.q.userAnswer == null ? -1 : item.q.userAnswer;
    return item.q.uAnswer == null ? -1 : parseInt(item.q.uAnswer, 10);
}

function choose(item, index) {
    if (item.sub) item.q.userAnswer = index; else item.q.uAnswer = String(index);
}

function html(tag, cls, content) {
    var el = document.createElement(tag);
    if (cls) el.className = cls;
    if (content != null) el.innerHTML = content;
    return el;
}

function renderItem(box, item, n) {
    var answers = html('div', 'answers');
    var picked = chosen(item);
    for (var a = 0; a < item.q.answers.length; a++) {
        var label = html('label', 'answer');
        var input = document.createElement('input');
        input.type = 'radio';
        input.name = 'q' + n;
        input.checked = a == picked;
        input.onchange = (function (it, idx) { return function () { choose(it, idx); }; })(item, a);
        label.appendChild(input);
        label.appendChild(html('span', null, item.q.answers[a]));
        answers.appendChild(label);
    }
    box.appendChild(answers);
    var exp = html('div', 'explanation', item.q.explanation || '');
    exp.style.display = 'none';
    box.appendChild(exp);
    item.box = answers;
    item.exp = exp;
}

var rendered = [];

function render() {
    var root = document.getElementById('test');
    root.innerHTML = '';
    rendered = [];
    var questions = part.questions || [];
    var n = 0;
    for (var i = 0; i < questions.length; i++) {
        var q = questions[i];
        var box = html('div', 'question');
        if (q.question) box.appendChild(html('div', 'text', q.question));
        if (q.subQuestions && q.subQuestions.length) {
            for (var j = 0; j < q.subQuestions.length; j++) {
                var sub = html('div', 'sub');
                if (q.subQuestions[j].question) sub.appendChild(html('div', 'text', q.subQuestions[j].question));
                var item = { q: q.subQuestions[j], sub: true };
                renderItem(sub, item, n++);
                rendered.push(item);
                box.appendChild(sub);
            }
        } else if (q.answers && q.answers.length) {
            var it = { q: q, sub: false };
            renderItem(box, it, n++);
            rendered.push(it);
        }
        root.appendChild(box);
    }
}

function sendDataFromNative(data, pos, isContinue) {
    if (data == null || !data.parts || !data.parts[pos]) return;
    test = data;
    partIndex = pos;
    part = data.parts[pos];
    if (!isContinue) {
        var list = items();
        for (var i = 0; i < list.length; i++) {
            delete list[i].q.userAnswer;
            delete list[i].q.uAnswer;
        }
    }
    render();
}

// Correct answers scaled to the part's max_score from meta.
function getScoreOfPart() {
    var list = items();
    var correct = 0;
    for (var i = 0; i < list.length; i++) {
        if (chosen(list[i]) == list[i].q.correctAnswer) correct++;
    }
    var score = correct;
    var meta = test && test.meta && test.meta.parts && test.meta.parts[partIndex];
    if (meta && list.length) score = Math.round(correct * meta.max_score / list.length);
    JSInterface.getScoreOfPart(score);
}

function getCurrentTestState() {
    JSInterface.getTestPart(JSON.stringify(part || {}));
}

function showAnswer() {
    for (var i = 0; i < rendered.length; i++) {
        var item = rendered[i];
        var labels = item.box.getElementsByTagName('label');
        var picked = chosen(item);
        for (var a = 0; a < labels.length; a++) {
            labels[a].getElementsByTagName('input')[0].disabled = true;
            if (a == item.q.correctAnswer) labels[a].className = 'answer correct';
            else if (a == picked) labels[a].className = 'answer wrong';
        }
        if (showExplain && item.q.explanation) item.exp.style.display = 'block';
    }
}

window.onload = function () { JSInterface.loadDone(); };
